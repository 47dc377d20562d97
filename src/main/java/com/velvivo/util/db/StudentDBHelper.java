/*
 * Manages students, their class memberships, and the current user's focus on students in the
 * greenDAO store. StudentClassRel rows join a student unique id to a class id. Readers use these
 * rows to rebuild a student's class list or a class roster, and to reach class groups (Groups
 * whose RelationId is a class id) and their teachers. Focus rows link a user to a followed student
 * and carry the relation name. createRelsStudentClass runs its check-then-insert under a shared
 * lock.
 */
package com.velvivo.util.db;

import android.util.Log;

import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Focus;
import com.velvivo.dao.FocusDao;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.dao.StudentClassDao;
import com.velvivo.dao.StudentClassRel;
import com.velvivo.dao.StudentClassRelDao;
import com.velvivo.dao.StudentSchool;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class StudentDBHelper {

    /**
     * Lock used only by createRelsStudentClass.
     */
    private final static Object metux=new Object();

    public static List<Student> getStudents(long userId,long classId){
        QueryBuilder<Focus> fqb=VelvivoApp.getInstance().getDaoSession().getFocusDao().queryBuilder();
        // Type 0 selects student focus rows, the same filter the other focus lookups use except
        // cancelFocusStudent.
        fqb.where(FocusDao.Properties.UserId.eq(userId), FocusDao.Properties.Type.eq(0));
        List<Focus> fs=fqb.list();
        List<Student> students=new ArrayList<>();
        for (Focus f:fs){
            Student student=VelvivoApp.getInstance().getDaoSession().getStudentDao().load(f.getFocusUserId());
            // Focus rows whose student is not stored locally are skipped.
            if(student==null)
                continue;
            QueryBuilder<StudentClassRel> scr=VelvivoApp.getInstance().getDaoSession().getStudentClassRelDao().queryBuilder();
            scr.where(StudentClassRelDao.Properties.StudentId.eq(student.getUniqueId()));
            List<StudentClassRel> scrs=scr.list();

            List<StudentClass> scs=new ArrayList<>();

            for (StudentClassRel r:scrs){
                // The break adds a student once even when several relation rows name the same
                // class.
                if(r.getClassId()==classId) {
                    students.add(student);
                    break;
                }
            }

        }return students;

    }

    public static List<Student> getClassStudents(long classId){
        StudentClassRelDao dao=VelvivoApp.getInstance().getDaoSession().getStudentClassRelDao();
        QueryBuilder<StudentClassRel> sqb=dao.queryBuilder();
        sqb.where(StudentClassRelDao.Properties.ClassId.eq(classId));
        List<StudentClassRel> scl=sqb.list();
        List<Student> students=new ArrayList<>();
        if(scl!=null &&scl.size()>0) {
            for (StudentClassRel sc : scl) {
                // Relations that point at a missing student row are dropped, so the roster can be
                // shorter than the relation count.
                Student student=VelvivoApp.getInstance().getDaoSession().getStudentDao().load(sc.getStudentId());
                if(student!=null)
                    students.add(student);
            }
        }
        return students;
    }

    public static String getFoucsStudentRelation(long userId,long studentId){
        QueryBuilder<Focus> fqb=VelvivoApp.getInstance().getDaoSession().getFocusDao().queryBuilder();
        fqb.where(FocusDao.Properties.UserId.eq(userId), FocusDao.Properties.FocusUserId.eq(studentId), FocusDao.Properties.Type.eq(0));
        Focus f=fqb.unique();
        // Returns null when the user does not follow this student.
        return f==null ? null :fqb.unique().getRelation();
    }

    public static List<Student> getFcousStudents(long userId) {
        QueryBuilder<Focus> fqb=VelvivoApp.getInstance().getDaoSession().getFocusDao().queryBuilder();
        fqb.where(FocusDao.Properties.UserId.eq(userId), FocusDao.Properties.Type.eq(0));
        List<Focus> fs=fqb.list();
        List<Student> students=new ArrayList<>();
        for (Focus f:fs){
            Student student=VelvivoApp.getInstance().getDaoSession().getStudentDao().load(f.getFocusUserId());
            if(student==null) continue;
            // The focus relation name is copied onto the student's appellation.
            student.setAppellation(f.getRelation());
            QueryBuilder<StudentClassRel> scr=VelvivoApp.getInstance().getDaoSession().getStudentClassRelDao().queryBuilder();
            scr.where(StudentClassRelDao.Properties.StudentId.eq(student.getUniqueId()));
            List<StudentClassRel> scrs=scr.list();
            List<StudentClass> scs=new ArrayList<>();
            for (StudentClassRel r:scrs){
                QueryBuilder<StudentClass> scq= VelvivoApp.getInstance().getDaoSession().getStudentClassDao().queryBuilder();
                scq.where(StudentClassDao.Properties.ClassId.eq(r.getClassId()));
                // unique() gives null for a class id with no stored class, and that null is still
                // added to the list; getStudentClass skips such entries.
                StudentClass sc=scq.unique();
                scs.add(sc);
            }
            student.setStudentClass(scs);
            students.add(student);
        }
        return students;
    }

    public static Student getStudent(long studentId){
        Student student= VelvivoApp.getInstance().getDaoSession().getStudentDao().load(studentId);
        if(student!=null) {
            QueryBuilder<StudentClassRel> scr = VelvivoApp.getInstance().getDaoSession().getStudentClassRelDao().queryBuilder();
            scr.where(StudentClassRelDao.Properties.StudentId.eq(student.getUniqueId()));
            List<StudentClassRel> scrs = scr.list();
            List<StudentClass> scs = new ArrayList<>();
            for (StudentClassRel r : scrs) {
                QueryBuilder<StudentClass> scq = VelvivoApp.getInstance().getDaoSession().getStudentClassDao().queryBuilder();
                scq.where(StudentClassDao.Properties.ClassId.eq(r.getClassId()));
                StudentClass sc = scq.unique();
                scs.add(sc);
            }
            student.setStudentClass(scs);
        }
        else{
            student=null;
        }
        return student;
    }

    public static void updateStudent(Student student){
        // update writes to the row that already holds this student's key.
        VelvivoApp.getInstance().getDaoSession().getStudentDao().update(student);
    }

    public static void insertStudent(Student student){
        // Existence is checked through getStudent, so an existing student is left as is rather
        // than overwritten.
        Student s=getStudent(student.getUniqueId());
        if(s==null){
            VelvivoApp.getInstance().getDaoSession().getStudentDao().insert(student);
        }
    }

    public static void insertOrUpdateStudent(Student student){
        // The owner is set before the write, so the stored row belongs to the current user.
        student.setMemberOf(VelvivoApp.getCurrentUser());
        VelvivoApp.getInstance().getDaoSession().getStudentDao().insertOrReplace(student);
        Log.d("Insert Student","insert student uniqueId:"+student.getUniqueId()+"  name:"+student.getUserName());
        if(student.getStudentClass()!=null && student.getStudentClass().size()>0){
            for(StudentClass c:student.getStudentClass()){
                StudentSchool ss=c.getSchool();
                if(ss!=null){
                    VelvivoApp.getInstance().getDaoSession().getStudentSchoolDao().insertOrReplace(ss);
                    // The school is saved first and its id copied, so the class points at the
                    // stored school row.
                    c.setSchoolId(ss.getId());
                }
                VelvivoApp.getInstance().getDaoSession().getStudentClassDao().insertOrReplace(c);
                StudentClassRel scr=new StudentClassRel();
                scr.setClassId(c.getClassId());
                scr.setStudentId(student.getUniqueId());
                // Going through createRelsStudentClass skips a pair that already exists; relations
                // to classes not in the list are not removed here.
                StudentDBHelper.createRelsStudentClass(scr);
            }
        }
    }

    public static void deleteClassStudent(long classId){
        StudentClassRelDao relDao=VelvivoApp.getInstance().getDaoSession().getStudentClassRelDao();
        QueryBuilder<StudentClassRel> relqb=relDao.queryBuilder();
        relqb.where(StudentClassRelDao.Properties.ClassId.eq(classId));
        de.greenrobot.dao.query.DeleteQuery<StudentClassRel> dqb=relqb.buildDelete();
        // Deletes every membership row of the class in one statement; the Student and StudentClass
        // rows remain, and cached relation entities are not detached from the session.
        dqb.executeDeleteWithoutDetachingEntities();
    }

    public static List<StudentClass> getStudentClass(long studentId){
        StudentClassDao classDao=VelvivoApp.getInstance().getDaoSession().getStudentClassDao();
        StudentClassRelDao relDao=VelvivoApp.getInstance().getDaoSession().getStudentClassRelDao();
        QueryBuilder<StudentClassRel> relqb=relDao.queryBuilder();
        relqb.where(StudentClassRelDao.Properties.StudentId.eq(studentId));
        List<StudentClassRel> rels=relqb.list();
        List<StudentClass> classes=new ArrayList<>();
        if(rels!=null && rels.size()>0){
            for(StudentClassRel r:rels){
               QueryBuilder<StudentClass> sqb =classDao.queryBuilder();
                sqb.where(StudentClassDao.Properties.ClassId.eq(r.getClassId()));
                StudentClass c=sqb.unique();
                // Missing classes are skipped, so the list holds no nulls.
                if(c!=null)
                    classes.add(c);
            }
        }
        return classes;
    }

    public static List<Contacts> getStudentTeachers(long studentId){
        // Teachers are reached through the groups of the student's classes.
        List<Groups> classGroups=StudentDBHelper.getStudentClassGroup(studentId);
        CgRelDao dao=VelvivoApp.getInstance().getDaoSession().getCgRelDao();
        List<Contacts> contactses=new ArrayList<>();
        for(Groups g:classGroups){
           QueryBuilder<CgRel> cqb=dao.queryBuilder();
            cqb.where(
                    CgRelDao.Properties.GroupsId.eq(g.getId()),
                    CgRelDao.Properties.TypeInGroup.eq("T"));
            List<CgRel> cs= cqb.list();
            for(CgRel c:cs){
                Contacts contacts=ContactsCache.get(c.getContactsId());
                if(contacts!=null){
                    // group name and class id are carried in the sortLetters and age fields
                    contacts.setSortLetters(g.getName());
                    // This RelationId matched one of the class id strings built in
                    // getStudentClassGroup, so parsing returns that class id.
                    contacts.setAge(Integer.parseInt(g.getRelationId()));
                    contactses.add(contacts);
                }
            }
        }
        return contactses;

    }

    public static List<Groups> getStudentClassGroup(long studentId){
        StudentClassDao classDao=VelvivoApp.getInstance().getDaoSession().getStudentClassDao();
        StudentClassRelDao relDao=VelvivoApp.getInstance().getDaoSession().getStudentClassRelDao();
        QueryBuilder<StudentClassRel> relqb=relDao.queryBuilder();
        relqb.where(StudentClassRelDao.Properties.StudentId.eq(studentId));
        List<StudentClassRel> rels=relqb.list();
        List<String> classIds=new ArrayList<>();
        if(rels!=null && rels.size()>0){
            for(StudentClassRel r:rels){
                QueryBuilder<StudentClass> sqb =classDao.queryBuilder();
                sqb.where(StudentClassDao.Properties.ClassId.eq(r.getClassId()));
                StudentClass c=sqb.unique();
                if(c!=null)
                    classIds.add(c.getClassId().toString());
            }
        }
        List<Groups> list;
        // When there are no class ids, an empty list is returned and the in() query is skipped.
        if(classIds.size()!=0) {
            QueryBuilder<Groups> gqb = VelvivoApp.getInstance().getDaoSession().getGroupsDao().queryBuilder();
            // Groups of any GroupType match here, unlike isJoinClass, which requires C.
            gqb.where(GroupsDao.Properties.RelationId.in(classIds));
            list = gqb.list();
        }else{
            list=new ArrayList<>();
        }
        return list;
    }

    public static List<String> getStudentClassIds(long studentId){
        List<StudentClass> scl =getStudentClass(studentId);
        List<String> sb=new ArrayList<>();
        for (StudentClass s:scl){
            sb.add(s.getClassId().toString());
        }return sb;
    }

    public static List<String> getStudentClassGroupIds(long studentId){
        List<Groups> gs=getStudentClassGroup(studentId);
        List<String> sb=new ArrayList<>();
        for (Groups g:gs){
            sb.add(g.getId().toString());
        }return sb;
    }

    public static void createRelsStudentClass(StudentClassRel rel) {
        // Doing the check and the insert under one lock means two threads saving the same student
        // and class cannot both find the pair missing.
        synchronized (metux){
            StudentClassRelDao dao = VelvivoApp.getInstance().getDaoSession().getStudentClassRelDao();
            QueryBuilder<StudentClassRel> sqb = dao.queryBuilder();
            sqb.where(
                    StudentClassRelDao.Properties.StudentId.eq(rel.getStudentId()),
                    StudentClassRelDao.Properties.ClassId.eq(rel.getClassId()));
            StudentClassRel r = sqb.unique();
            if (r == null) {
                // insertWithoutSettingPk does not write the generated key back into rel.
                dao.insertWithoutSettingPk(rel);
            }
        }

    }

    public static void cancelFocusStudent(long studentId){
        FocusDao dao=VelvivoApp.getInstance().getDaoSession().getFocusDao();
        QueryBuilder<Focus> fqb = dao.queryBuilder();
        // There is no Type filter, so focus rows of every type for this student and the current
        // user are deleted.
        fqb.where(FocusDao.Properties.FocusUserId.eq(studentId),FocusDao.Properties.UserId.eq(VelvivoApp.getCurrentUserId()));
        de.greenrobot.dao.query.DeleteQuery<Focus> fdq=fqb.buildDelete();
        fdq.executeDeleteWithoutDetachingEntities();
    }

    public static boolean isFocusStudent(long studentId){
        QueryBuilder<Focus> fqb= VelvivoApp.getInstance().getDaoSession().getFocusDao().queryBuilder();
        fqb.where(FocusDao.Properties.UserId.eq(VelvivoApp.getCurrentUserId()), FocusDao.Properties.Type.eq(0), FocusDao.Properties.FocusUserId.eq(studentId));
        List<Focus> fs=fqb.list();
        return fs!=null && fs.size()!=0;
    }

    public static boolean isJoinClass(long classId){
        QueryBuilder<Groups> gqb= VelvivoApp.getInstance().getDaoSession().getGroupsDao().queryBuilder();
        // A class counts as joined when a group of type C has the class id as its RelationId.
        gqb.where(GroupsDao.Properties.RelationId.eq(classId),GroupsDao.Properties.GroupType.eq("C"));
        List<Groups> gs=gqb.list();
        return gs!=null && gs.size()!=0;
    }

    public static void updateFocus(Focus focus){
        FocusDao dao=VelvivoApp.getInstance().getDaoSession().getFocusDao();
        QueryBuilder<Focus> fqb=dao.queryBuilder();
        fqb.where(FocusDao.Properties.UserId.eq(VelvivoApp.getCurrentUserId()), FocusDao.Properties.Type.eq(0), FocusDao.Properties.FocusUserId.eq(focus.getFocusUserId()));
        Focus fs=fqb.unique();
        // Only an existing focus is rewritten: its id is copied so insertOrReplace overwrites that
        // row, and with no match nothing is stored.
        if(fs!=null){
            focus.setId(fs.getId());
            dao.insertOrReplace(focus);
        }
    }



}
