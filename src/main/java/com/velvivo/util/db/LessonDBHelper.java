/*
 * Stores lessons and their teacher links and answers lesson queries by day. A day's lessons are
 * found by turning classes into course ids through CourseDBHelper and matching lesson rows against
 * them. The classes are the student's when a student is given, otherwise the current user's class
 * groups. A lesson's teachers are read from the link rows and resolved through the contacts cache.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Course;
import com.velvivo.dao.Lesson;
import com.velvivo.dao.LessonDao;
import com.velvivo.dao.TeacherLessonRel;
import com.velvivo.dao.TeacherLessonRelDao;
import com.velvivo.util.DateUtils;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LessonDBHelper {

    public static void insertOrReplace(Lesson lesson) {
        LessonDao lessonDao = VelvivoApp.getInstance().getDaoSession().getLessonDao();
        lessonDao.insertOrReplace(lesson);
        // Each teacher link is stamped with the lesson's id and name before it is saved, so the
        // links point at the row just written.
        if (lesson.getTeachers()!=null&&lesson.getTeachers().size()>0){
            for (TeacherLessonRel tlr : lesson.getTeachers()) {
                tlr.setLessonId(lesson.getId());
                tlr.setLessonName(lesson.getLessonName());
                TeacherLessonRelDBHelper.insertOrReplace(tlr);
            }
        }
    }

    public static Lesson getLesson(long lessonId) {
        LessonDao lessonDao = VelvivoApp.getInstance().getDaoSession().getLessonDao();
        return lessonDao.load(lessonId);
    }

    public static List<Lesson> getLessons(Date date, long studentId) {
        List<String> classIds;
        // A studentId of 0 selects the current user's own classes from preferences.
        if (studentId!=0){
            classIds = StudentDBHelper.getStudentClassIds(studentId);
        }else {
            classIds = GroupDBHelper.getMyClassIds();
        }
        List<String> courseIds = CourseDBHelper.getCourseIds(classIds);
        LessonDao lessonDao = VelvivoApp.getInstance().getDaoSession().getLessonDao();
        QueryBuilder<Lesson> lqb = lessonDao.queryBuilder();
        // The date is cut to its day start, so only lessons whose stored date equals that exact
        // instant match.
        lqb.where(
                LessonDao.Properties.LessonDate.eq(DateUtils.getDayBeginTime(date)),
                LessonDao.Properties.LessonId.in(courseIds)
        );
        return lqb.list();
    }

    public static List<TeacherLessonRel> getLessonTeacherRels(long lessonId){
        TeacherLessonRelDao tlrDao = VelvivoApp.getInstance().getDaoSession().getTeacherLessonRelDao();
        QueryBuilder<TeacherLessonRel> tqb = tlrDao.queryBuilder();
        tqb.where(
                TeacherLessonRelDao.Properties.LessonId.eq(lessonId)
        );
        return tqb.list();
    }

    public static List<Contacts> getLessonTeachers(long lessonId){
        List<TeacherLessonRel> rels = getLessonTeacherRels(lessonId);
        List<Contacts> teachers = new ArrayList<Contacts>();
        // The lesson must exist locally and its course must be found, or this line throws. Each
        // teacher contact found carries the course's class name in its sort letters and the class
        // id in its age field. Teachers missing from the cache are left out.
        Course course = CourseDBHelper.getCourse(getLesson(lessonId).getLessonId());
        for (TeacherLessonRel r : rels) {
            Contacts c = ContactsCache.get(r.getAccountId().longValue());
            if (c!=null){
                c.setSortLetters(course.getClazzName());
                c.setAge(course.getClazzId().intValue());
                teachers.add(c);
            }
        }
        return teachers;
    }

    public static void deleteLessonInDate(Date begin, Date end) {
        LessonDao lessonDao = VelvivoApp.getInstance().getDaoSession().getLessonDao();
        QueryBuilder<Lesson> lqb = lessonDao.queryBuilder();
        // Both ends are cut to day start and both are included, so a begin and end on the same
        // date delete that day's lessons. Removed rows stay in the session cache, as in
        // IndexShowDBHelper.deleteIndexshow.
        lqb.where(
                LessonDao.Properties.LessonDate.le(DateUtils.getDayBeginTime(end)),
                LessonDao.Properties.LessonDate.ge(DateUtils.getDayBeginTime(begin))
        );
        DeleteQuery<Lesson> ldq = lqb.buildDelete();
        ldq.executeDeleteWithoutDetachingEntities();
    }


}
