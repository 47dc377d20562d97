/*
 * Inserts a teacher-class relation only when no row already pairs the same AccountId and ClazzId,
 * so repeated calls keep one row per pair.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.TeacherClassRel;
import com.velvivo.dao.TeacherClassRelDao;

import de.greenrobot.dao.query.QueryBuilder;

public class TeacherClassRelDBHelper {

    public static void create(TeacherClassRel rel){
        TeacherClassRelDao dao = VelvivoApp.getInstance().getDaoSession().getTeacherClassRelDao();
       QueryBuilder<TeacherClassRel> tqb=dao.queryBuilder();
        tqb.where(
                TeacherClassRelDao.Properties.AccountId.eq(rel.getAccountId()),
                TeacherClassRelDao.Properties.ClazzId.eq(rel.getClazzId()));
        TeacherClassRel r=tqb.unique();
        // An existing pair is kept as is, and any other fields of rel are not written.
        if(r==null)
            dao.insert(rel);
    }
}
