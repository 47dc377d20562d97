/*
 * Adds a teacher-lesson relation only when no row holds the same AccountId and LessonId; despite
 * the method name, an existing row is never replaced.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.TeacherLessonRel;
import com.velvivo.dao.TeacherLessonRelDao;

import de.greenrobot.dao.query.QueryBuilder;

public class TeacherLessonRelDBHelper {

    public static void insertOrReplace(TeacherLessonRel rel){
        TeacherLessonRelDao dao = VelvivoApp.getInstance().getDaoSession().getTeacherLessonRelDao();
        QueryBuilder<TeacherLessonRel> tqb=dao.queryBuilder();
        tqb.where(
                TeacherLessonRelDao.Properties.AccountId.eq(rel.getAccountId()),
                TeacherLessonRelDao.Properties.LessonId.eq(rel.getLessonId())
        );
        // unique() returns null when nothing matches, and that is the only case that leads to an
        // insert.
        TeacherLessonRel r=tqb.unique();
        if(r==null){
            dao.insert(rel);
        }
    }
}
