/*
 * Keeps leave requests, their teacher/student relation rows and their replies in the local
 * database for the current user. update merges one leave into existing rows, while save inserts a
 * new leave and then its relations. The query methods read the current user's leaves, most
 * recently updated first. They attach type 4 replies and relation rows to each leave, then may
 * filter by approving teacher or by student.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Leave;
import com.velvivo.dao.LeaveDao;
import com.velvivo.dao.LeaveRels;
import com.velvivo.dao.LeaveRelsDao;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class LeaveDBHelper {

    /**
     * 根据ID,更新本地数据库
     *
     * @param leave
     */
    public static void update(Leave leave) {
        LeaveDao leaveDao = VelvivoApp.getInstance().getDaoSession().getLeaveDao();
        QueryBuilder<Leave> leqveqb = leaveDao.queryBuilder();
        leqveqb.where(
                LeaveDao.Properties.Id.eq(leave.getId())
        );
        // This lookup decides between update and insert. An existing leave keeps its stored update
        // time in place of the incoming one, and a new leave takes its create time as its update
        // time.
        Leave l = leqveqb.unique();
        leave.setOwner(VelvivoApp.getCurrentUser());
        if (l != null) {
            leave.setUpdateTime(l.getUpdateTime());
            VelvivoApp.getInstance().getDaoSession().getLeaveDao().update(leave);
        } else {
            leave.setUpdateTime(leave.getCreateTime());
            VelvivoApp.getInstance().getDaoSession().getLeaveDao().insert(leave);
        }

        // A relation row is identified by teacher, school, class, student and leave id together. A
        // matched row's key is copied onto the incoming object so the update targets that row. The
        // update is skipped when the incoming status is 0, which keeps the stored status, and
        // getStatus must not be null here.
        if (leave.getRels() != null && leave.getRels().size() > 0) {
            for (LeaveRels learl : leave.getRels()) {
                QueryBuilder<LeaveRels> lqb = VelvivoApp.getInstance().getDaoSession().getLeaveRelsDao().queryBuilder();
                lqb.where(
                        LeaveRelsDao.Properties.TeacherId.eq(learl.getTeacherId()),
                        LeaveRelsDao.Properties.SchoolId.eq(learl.getSchoolId()),
                        LeaveRelsDao.Properties.ClassId.eq(learl.getClassId()),
                        LeaveRelsDao.Properties.StudentId.eq(learl.getStudentId()),
                        LeaveRelsDao.Properties.LeaveId.eq(leave.getId())
                );
                LeaveRels lr = lqb.unique();
                if (lr != null) {
                    learl.setRelId(lr.getRelId());
                    if (learl.getStatus().intValue() != 0) {
                        VelvivoApp.getInstance().getDaoSession().getLeaveRelsDao().update(learl);
                    }
                } else {
                    VelvivoApp.getInstance().getDaoSession().getLeaveRelsDao().insert(learl);
                }
            }
        }

        // Replies are tagged with the current user because the reply queries below filter on that
        // field; insertOrReplace overwrites a reply with the same key.
        if (leave.getReplys()!=null&&leave.getReplys().size()>0){
            for (Reply r : leave.getReplys()) {
                r.setMemberOf(VelvivoApp.getCurrentUser());
                VelvivoApp.getInstance().getDaoSession().getReplyDao().insertOrReplace(r);
            }
        }
    }

    /**
     * Unlike update, this always inserts, so a leave whose key already exists throws on insert.
     * getRels must not be null.
     */
    public static void save(Leave leave) {
        leave.setOwner(VelvivoApp.getCurrentUser());
        if (leave.getUpdateTime() == null) {
            leave.setUpdateTime(leave.getCreateTime());
        }
        VelvivoApp.getInstance().getDaoSession().getLeaveDao().insert(leave);
        // Runs after the leave insert, because greenDAO writes the generated key back into leave
        // there and each relation needs that id.
        for (LeaveRels rel : leave.getRels()) {
            rel.setLeaveId(leave.getId());
            VelvivoApp.getInstance().getDaoSession().getLeaveRelsDao().insert(rel);
        }
    }

    /**
     * Each leave costs two more queries, one for replies and one for relations, so cost grows with
     * the number of leaves. An empty table gives an empty list.
     */
    public static List<Leave> queryAll() {
        QueryBuilder<Leave> lqb = VelvivoApp.getInstance().getDaoSession().getLeaveDao().queryBuilder();
        lqb.where(
          LeaveDao.Properties.Owner.eq(VelvivoApp.getCurrentUser())
        );
        lqb.orderDesc(LeaveDao.Properties.UpdateTime);
        List<Leave> leaves = lqb.list();
        if (leaves != null && leaves.size() > 0) {
            for (Leave l : leaves) {
                QueryBuilder<Reply> rqb = VelvivoApp.getInstance().getDaoSession().getReplyDao().queryBuilder();
                rqb.where(
                        ReplyDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
                        ReplyDao.Properties.RelationId.eq(l.getId()),
                        ReplyDao.Properties.Type.eq(4)
                );
                List<Reply> replies = rqb.list();
                l.setReplys(replies);
                QueryBuilder<LeaveRels> relqb = VelvivoApp.getInstance().getDaoSession().getLeaveRelsDao().queryBuilder();
                relqb.where(
                        LeaveRelsDao.Properties.LeaveId.eq(l.getId())
                );
                l.setRels(relqb.list());
            }
        }
        return leaves;
    }

    public static List<Leave> queryAllProcess(){
        QueryBuilder<Leave> lqb = VelvivoApp.getInstance().getDaoSession().getLeaveDao().queryBuilder();
        lqb.where(
                LeaveDao.Properties.Owner.eq(VelvivoApp.getCurrentUser())
        );
        lqb.orderDesc(LeaveDao.Properties.UpdateTime);
        List<Leave> leaves = lqb.list();
        List<Leave> result = new ArrayList<Leave>();
        if (leaves != null && leaves.size() > 0) {
            for (Leave l : leaves) {
                QueryBuilder<Reply> rqb = VelvivoApp.getInstance().getDaoSession().getReplyDao().queryBuilder();
                rqb.where(
                        ReplyDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
                        ReplyDao.Properties.RelationId.eq(l.getId()),
                        ReplyDao.Properties.Type.eq(4)
                );
                List<Reply> replies = rqb.list();
                l.setReplys(replies);
                QueryBuilder<LeaveRels> relqb = VelvivoApp.getInstance().getDaoSession().getLeaveRelsDao().queryBuilder();
                relqb.where(
                        LeaveRelsDao.Properties.LeaveId.eq(l.getId())
                );
                l.setRels(relqb.list());
                // Relations must be attached before this check, because needIApprover reads them.
                if (needIApprover(l)){
                    result.add(l);
                }
            }
        }
        return result;
    }

    /**
     * Returns true when any relation's teacher id equals the current user id, with both compared
     * as int. A current user id of 0 gives false.
     */
    private static boolean needIApprover(Leave leave){
        boolean isTeacher = false;
        if (VelvivoApp.getCurrentUserId()!=0){
            for (LeaveRels rel : leave.getRels()) {
                if (rel.getTeacherId().intValue()==((int)VelvivoApp.getCurrentUserId())){
                    isTeacher = true;
                    break;
                }
            }
        }
        return isTeacher;
    }

    public static List<Leave> queryAllByStudent(long studentID) {
        List<Leave> studentLeaves = new ArrayList<Leave>();
        // An empty current user yields an empty list without querying.
        if (!StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())) {
            QueryBuilder<Leave> lqb = VelvivoApp.getInstance().getDaoSession().getLeaveDao().queryBuilder();
            lqb.where(
                    LeaveDao.Properties.Owner.eq(VelvivoApp.getCurrentUser())
            );
            lqb.orderDesc(LeaveDao.Properties.UpdateTime);
            List<Leave> leaves = lqb.list();
            if (leaves != null && leaves.size() > 0) {
                for (Leave l : leaves) {
                    QueryBuilder<LeaveRels> relqb = VelvivoApp.getInstance().getDaoSession().getLeaveRelsDao().queryBuilder();
                    relqb.where(
                            LeaveRelsDao.Properties.LeaveId.eq(l.getId())
                    );
                    List<LeaveRels> rs = relqb.list();
                    // Only the first relation's student id is checked, and a leave with no
                    // relations is skipped. The relation query runs a second time to attach the
                    // list.
                    if (rs != null && rs.size() > 0 && rs.get(0).getStudentId().intValue() == studentID) {
                        l.setRels(relqb.list());
                        QueryBuilder<Reply> rqb = VelvivoApp.getInstance().getDaoSession().getReplyDao().queryBuilder();
                        rqb.where(
                                ReplyDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
                                ReplyDao.Properties.RelationId.eq(l.getId()),
                                ReplyDao.Properties.Type.eq(4)
                        );
                        List<Reply> replies = rqb.list();
                        l.setReplys(replies);
                        studentLeaves.add(l);
                    }
                }
            }
        }
        return studentLeaves;
    }

}
