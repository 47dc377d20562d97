/*
 * Stores a class together with its school and full student roster. The class's old memberships are
 * cleared through StudentDBHelper.deleteClassStudent, then rebuilt as each student is saved
 * through insertOrUpdateStudent.
 */
package com.velvivo.util.db;

import android.util.Log;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.dao.StudentSchool;

import java.util.Arrays;

public class StudentClassDBHelper {

    public static void insertOrReplace(StudentClass studentClass){
        StudentSchool ss=studentClass.getSchool();
        if(ss!=null)
            VelvivoApp.getInstance().getDaoSession().getStudentSchoolDao().insertOrReplace(ss);
        VelvivoApp.getInstance().getDaoSession().getStudentClassDao().insertOrReplace(studentClass);
        // Clearing before the loop unlinks students missing from the new roster, while their
        // student rows remain.
        StudentDBHelper.deleteClassStudent(studentClass.getClassId());
        if(studentClass.getStudents()!=null && studentClass.getStudents().size()>0){
            int i = 0;
            for(Student s :studentClass.getStudents()){
                Log.d("Insert Student","insert number "+(i++));
                // A one-element class list makes insertOrUpdateStudent recreate exactly this
                // class's relation for the student.
                s.setStudentClass(Arrays.asList(studentClass));
                StudentDBHelper.insertOrUpdateStudent(s);
            }
        }
    }

    public static StudentClass getClass(long classId){
        // Loads by primary key and returns null when no row has that key.
        return VelvivoApp.getInstance().getDaoSession().getStudentClassDao().load(classId);
    }


}
