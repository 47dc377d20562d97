/*
 * Saves reminders with their subject relations and reads them back. save writes the reminder
 * first, fills in the reminder id on relations that lack one, and merges each relation with any
 * stored row for the same reminder and RemindAuthId. changeMyStatus sets the status on the current
 * user's relation. getRemind reattaches every stored relation to a loaded reminder.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Remind;
import com.velvivo.dao.RemindSubjectRel;
import com.velvivo.dao.RemindSubjectRelDao;

import de.greenrobot.dao.query.QueryBuilder;

public class RemindDBHelper {

    public static void save(Remind r){
        r.setOwner(VelvivoApp.getCurrentUser());
        // The reminder is written before the loop because the relations below take their RemindId
        // from r.getId().
        VelvivoApp.getInstance().getDaoSession().getRemindDao().insertOrReplace(r);
        if(r.getRels()!=null && r.getRels().size()>0){
            for (RemindSubjectRel rel:r.getRels()){
                // Both null and 0 count as a relation with no reminder yet.
                if(rel.getRemindId()==null || rel.getRemindId()==0L)
                    rel.setRemindId(r.getId());
                QueryBuilder<RemindSubjectRel> rqb= VelvivoApp.getInstance().getDaoSession().getRemindSubjectRelDao().queryBuilder();
                // The lookup uses the saved reminder's id, not the RemindId held on rel.
                rqb.where(RemindSubjectRelDao.Properties.RemindId.eq(r.getId()),RemindSubjectRelDao.Properties.RemindAuthId.eq(rel.getRemindAuthId()));
                RemindSubjectRel _r=rqb.unique();
                if(_r!=null){
                    // a stored relation with status 2 is left untouched
                    if(_r.getStatus()==2)
                        continue;
                    // Reusing the stored primary key makes insertOrReplace overwrite that row
                    // instead of adding a second one for the same pair.
                    rel.setId(_r.getId());
                }

                VelvivoApp.getInstance().getDaoSession().getRemindSubjectRelDao().insertOrReplace(rel);
            }
        }
    }

    public static void changeMyStatus(Remind remind,int status){
        // A current user id of 0 leaves everything unchanged.
        if(VelvivoApp.getCurrentUserId()!=0L){
            QueryBuilder<RemindSubjectRel> rqb= VelvivoApp.getInstance().getDaoSession().getRemindSubjectRelDao().queryBuilder();
            rqb.where(RemindSubjectRelDao.Properties.RemindId.eq(remind.getId()),RemindSubjectRelDao.Properties.RemindAuthId.eq(VelvivoApp.getCurrentUserId()));
            RemindSubjectRel rel=rqb.unique();
            // If the current user has no relation to this reminder, nothing is written.
            if(rel!=null){
                rel.setStatus(status);
                VelvivoApp.getInstance().getDaoSession().getRemindSubjectRelDao().update(rel);
            }
        }
    }

    public static Remind getRemind(long id){
        Remind r=VelvivoApp.getInstance().getDaoSession().getRemindDao().load(id);
        if(r!=null){
            QueryBuilder<RemindSubjectRel> rsqb=VelvivoApp.getInstance().getDaoSession().getRemindSubjectRelDao().queryBuilder();
            rsqb.where(RemindSubjectRelDao.Properties.RemindId.eq(r.getId()));
            // The relation list is replaced by what is stored, which may be empty.
            r.setRels(rsqb.list());
        }
        return r;
    }
}
