/*
 * Reads and writes attendance rows in the greenDAO session from VelvivoApp, keyed by lessonExtraId
 * and studentId. insertOrReplace keeps one row per lesson and student, and getAttendanceMap
 * regroups by student what getAttendance loads.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Attendance;
import com.velvivo.dao.AttendanceDao;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendanceDBHelper {
    public static void insertOrReplace(Attendance attendance) {
        AttendanceDao dao = VelvivoApp.getInstance().getDaoSession().getAttendanceDao();
        QueryBuilder<Attendance> aqb = dao.queryBuilder();
        aqb.where(AttendanceDao.Properties.LessonExtraId.eq(attendance.getLessonExtraId()), AttendanceDao.Properties.StudentId.eq(attendance.getStudentId()));
        // unique() gives null when no row matches and throws when more than one does. Copying the
        // found id makes insertOrReplace overwrite that row instead of adding a second one.
        Attendance a = aqb.unique();
        if (a != null) {
            attendance.setId(a.getId());
            dao.insertOrReplace(attendance);
        } else {
            dao.insert(attendance);
        }
    }

    public static void deleteLessonAttendance(long lessonId) {
        AttendanceDao dao = VelvivoApp.getInstance().getDaoSession().getAttendanceDao();
        QueryBuilder<Attendance> aqb = dao.queryBuilder();
        aqb.where(AttendanceDao.Properties.LessonExtraId.eq(lessonId));
        DeleteQuery<Attendance> dqb = aqb.buildDelete();
        // Rows are deleted in SQL only; Attendance objects already loaded stay in the session
        // cache.
        dqb.executeDeleteWithoutDetachingEntities();
    }
    
    public static List<Attendance> getAttendance(long lessonId){
        AttendanceDao dao = VelvivoApp.getInstance().getDaoSession().getAttendanceDao();
        QueryBuilder<Attendance> aqb = dao.queryBuilder();
        aqb.where(AttendanceDao.Properties.LessonExtraId.eq(lessonId));
        return aqb.list();
    }
    
    public static Map<Long, Attendance> getAttendanceMap(long lessonId){
        List<Attendance> as = getAttendance(lessonId);
        Map<Long,Attendance> am = new HashMap<Long,Attendance>();
        // An empty lesson gives an empty map; if two rows share a studentId, the later one in list
        // order wins.
        for(int i=0; i< as.size();i++){
            am.put(as.get(i).getStudentId(), as.get(i));
        }
        return am;
    }
}
