/*
 * Saves courses with their lessons and looks courses up by id, by class ids or through a lesson.
 * Saving a course stamps its id, intro and name onto each of its extra lessons before
 * LessonDBHelper stores them. getCourseByLessonId follows that stamped id back to the course.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Course;
import com.velvivo.dao.CourseDao;
import com.velvivo.dao.Lesson;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class CourseDBHelper {
    public static void insertOrReplace(Course course) {
        CourseDao dao = VelvivoApp.getInstance().getDaoSession().getCourseDao();
        dao.insertOrReplace(course);
        // The course row is written first; a null or empty extras list saves the course alone.
        if (course.getExtras() != null && course.getExtras().size() > 0) {
            for (Lesson l : course.getExtras()) {
                l.setLessonId(course.getId());
                l.setLessonIntro(course.getIntro());
                l.setLessonName(course.getName());
                LessonDBHelper.insertOrReplace(l);
            }
        }
    }

    public static Course getCourse(long courseId) {
        return VelvivoApp.getInstance().getDaoSession().getCourseDao().load(courseId);
    }

    public static List<Course> getCourses(List<String> classIds) {
        CourseDao dao = VelvivoApp.getInstance().getDaoSession().getCourseDao();
        QueryBuilder<Course> cqb = dao.queryBuilder();
        cqb.where(CourseDao.Properties.ClazzId.in(classIds));
        return cqb.list();
    }

    public static List<String> getCourseIds(List<String> classIds) {
        List<Course> cs = getCourses(classIds);
        List<String> ids = new ArrayList<String>();
        for (Course c : cs) {
            // Ids come back as strings in query order, one per matching course.
            ids.add(c.getId().toString());
        }
        return ids;
    }

    public static Course getCourseByLessonId(long lessonId) {
        Lesson l = LessonDBHelper.getLesson(lessonId);
        // A lesson's lessonId holds its course id, as set in insertOrReplace. An unknown lesson id
        // makes l null, and this line then throws NullPointerException.
        return getCourse(l.getLessonId());
    }
}
