/*
 * Builds and tears down the whole local SQLite schema through each DAO's static create and drop
 * methods, and hands out DAO sessions. The constructor registers each DAO class with the base
 * master against a given database, and newSession wraps that database and the resulting config map
 * in a DaoSession, so a DaoMaster must exist before any session. The nested open helpers tie the
 * schema to SQLiteOpenHelper: onCreate builds all tables, and each subclass decides how onUpgrade
 * brings an older database to SCHEMA_VERSION, either by wiping everything or by wiping all but the
 * message, conversation and decided-message tables.
 */
package com.velvivo.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to SQLiteOpenHelper and to the base master; raising it sends an existing
     * database with a lower stored version through the opening helper's onUpgrade, e.g. a database
     * stored at 36 opened with 37 gets onUpgrade(db, 36, 37).
     */
    public static final int SCHEMA_VERSION = 37;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true each create skips a table already present, which ReleaseOpenHelper
        // relies on; with false a plain CREATE TABLE on an existing table raises an error, so
        // false is only used on an empty database.
        ContactsDao.createTable(db, ifNotExists);
        StudentDao.createTable(db, ifNotExists);
        UserAliasDao.createTable(db, ifNotExists);
        GroupsDao.createTable(db, ifNotExists);
        CgRelDao.createTable(db, ifNotExists);
        CsRelDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        LastModifiedDao.createTable(db, ifNotExists);
        NoticeDao.createTable(db, ifNotExists);
        BabyshowDao.createTable(db, ifNotExists);
        IndexShowDao.createTable(db, ifNotExists);
        NoticeAttachmentDao.createTable(db, ifNotExists);
        ShowAttachmentDao.createTable(db, ifNotExists);
        IndexShowAttachmentDao.createTable(db, ifNotExists);
        IndexShareDao.createTable(db, ifNotExists);
        LikesDao.createTable(db, ifNotExists);
        ReplyDao.createTable(db, ifNotExists);
        ShareDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        LocalChatGroupDao.createTable(db, ifNotExists);
        FocusMessageDao.createTable(db, ifNotExists);
        LeaveDao.createTable(db, ifNotExists);
        LeaveRelsDao.createTable(db, ifNotExists);
        FamilyMemberRecordDao.createTable(db, ifNotExists);
        StudentClassGroupDao.createTable(db, ifNotExists);
        RemindDao.createTable(db, ifNotExists);
        RemindSubjectRelDao.createTable(db, ifNotExists);
        FocusDao.createTable(db, ifNotExists);
        StudentSchoolDao.createTable(db, ifNotExists);
        StudentClassDao.createTable(db, ifNotExists);
        StudentClassRelDao.createTable(db, ifNotExists);
        PublicAccountDao.createTable(db, ifNotExists);
        PublicAccountMessageDao.createTable(db, ifNotExists);
        CourseDao.createTable(db, ifNotExists);
        LessonDao.createTable(db, ifNotExists);
        TeacherLessonRelDao.createTable(db, ifNotExists);
        TeacherClassRelDao.createTable(db, ifNotExists);
        AttendanceDao.createTable(db, ifNotExists);
        DecidedMessageDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is skipped instead of raising an error, so an upgrade
        // can run over a database that lacks some of these tables.
        ContactsDao.dropTable(db, ifExists);
        StudentDao.dropTable(db, ifExists);
        UserAliasDao.dropTable(db, ifExists);
        GroupsDao.dropTable(db, ifExists);
        CgRelDao.dropTable(db, ifExists);
        CsRelDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        LastModifiedDao.dropTable(db, ifExists);
        NoticeDao.dropTable(db, ifExists);
        BabyshowDao.dropTable(db, ifExists);
        IndexShowDao.dropTable(db, ifExists);
        NoticeAttachmentDao.dropTable(db, ifExists);
        ShowAttachmentDao.dropTable(db, ifExists);
        IndexShowAttachmentDao.dropTable(db, ifExists);
        IndexShareDao.dropTable(db, ifExists);
        LikesDao.dropTable(db, ifExists);
        ReplyDao.dropTable(db, ifExists);
        ShareDao.dropTable(db, ifExists);
        ConversationDao.dropTable(db, ifExists);
        LocalChatGroupDao.dropTable(db, ifExists);
        FocusMessageDao.dropTable(db, ifExists);
        LeaveDao.dropTable(db, ifExists);
        LeaveRelsDao.dropTable(db, ifExists);
        FamilyMemberRecordDao.dropTable(db, ifExists);
        StudentClassGroupDao.dropTable(db, ifExists);
        RemindDao.dropTable(db, ifExists);
        RemindSubjectRelDao.dropTable(db, ifExists);
        FocusDao.dropTable(db, ifExists);
        StudentSchoolDao.dropTable(db, ifExists);
        StudentClassDao.dropTable(db, ifExists);
        StudentClassRelDao.dropTable(db, ifExists);
        PublicAccountDao.dropTable(db, ifExists);
        PublicAccountMessageDao.dropTable(db, ifExists);
        CourseDao.dropTable(db, ifExists);
        LessonDao.dropTable(db, ifExists);
        TeacherLessonRelDao.dropTable(db, ifExists);
        TeacherClassRelDao.dropTable(db, ifExists);
        AttendanceDao.dropTable(db, ifExists);
        DecidedMessageDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade abstract, so each concrete helper must pick its own upgrade policy; only
     * table creation is shared.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            // SCHEMA_VERSION is the version given to the platform, and comparing it to the stored
            // version decides whether onCreate or onUpgrade runs on open.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough because onCreate runs for a new database with no tables, and
            // DevOpenHelper calls it only after dropping every table.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops every table created by createAllTables, so all local rows are lost; the plain
            // creates in onCreate then succeed because nothing is left.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Each registerDaoClass call adds that DAO's config to daoConfigMap, which is what sessions
     * receive; the 39 classes here match the 39 tables in createAllTables one to one, and keeping
     * them in step gives every created table a registered DAO.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ContactsDao.class);
        registerDaoClass(StudentDao.class);
        registerDaoClass(UserAliasDao.class);
        registerDaoClass(GroupsDao.class);
        registerDaoClass(CgRelDao.class);
        registerDaoClass(CsRelDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(LastModifiedDao.class);
        registerDaoClass(NoticeDao.class);
        registerDaoClass(BabyshowDao.class);
        registerDaoClass(IndexShowDao.class);
        registerDaoClass(NoticeAttachmentDao.class);
        registerDaoClass(ShowAttachmentDao.class);
        registerDaoClass(IndexShowAttachmentDao.class);
        registerDaoClass(IndexShareDao.class);
        registerDaoClass(LikesDao.class);
        registerDaoClass(ReplyDao.class);
        registerDaoClass(ShareDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(LocalChatGroupDao.class);
        registerDaoClass(FocusMessageDao.class);
        registerDaoClass(LeaveDao.class);
        registerDaoClass(LeaveRelsDao.class);
        registerDaoClass(FamilyMemberRecordDao.class);
        registerDaoClass(StudentClassGroupDao.class);
        registerDaoClass(RemindDao.class);
        registerDaoClass(RemindSubjectRelDao.class);
        registerDaoClass(FocusDao.class);
        registerDaoClass(StudentSchoolDao.class);
        registerDaoClass(StudentClassDao.class);
        registerDaoClass(StudentClassRelDao.class);
        registerDaoClass(PublicAccountDao.class);
        registerDaoClass(PublicAccountMessageDao.class);
        registerDaoClass(CourseDao.class);
        registerDaoClass(LessonDao.class);
        registerDaoClass(TeacherLessonRelDao.class);
        registerDaoClass(TeacherClassRelDao.class);
        registerDaoClass(AttendanceDao.class);
        registerDaoClass(DecidedMessageDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope means that within one session, loading the same row again returns the
        // cached entity object rather than a new one.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        // Lets a caller choose another scope, such as IdentityScopeType.None to get a fresh object
        // on each load.
        return new DaoSession(db, type, daoConfigMap);
    }
    /**
     * Upgrade helper that resets most tables but keeps the message, conversation and
     * decided-message tables.
     */
    public static class ReleaseOpenHelper extends OpenHelper{
    	 public ReleaseOpenHelper(Context context, String name, CursorFactory factory) {
             super(context, name, factory);
         }

         @Override
         public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	 // Drops first, then creates with ifNotExists true: the tables dropTables leaves in
        	 // place are skipped by their creates, so their rows survive the upgrade while every
        	 // other table comes back empty.
        	 dropTables(db);
        	 createAllTables(db, true);
         }
         /**
          * Covers every table of dropAllTables except MessageDao, ConversationDao and
          * DecidedMessageDao; adding a DAO to the schema means deciding here whether its table is
          * wiped on upgrade.
          */
         private void dropTables(SQLiteDatabase db){
        	 boolean ifExists = true;
        	 ContactsDao.dropTable(db, ifExists);
        	 StudentDao.dropTable(db, ifExists);
        	 UserAliasDao.dropTable(db, ifExists);
        	 GroupsDao.dropTable(db, ifExists);
        	 CgRelDao.dropTable(db, ifExists);
        	 CsRelDao.dropTable(db, ifExists);
        
        	 LastModifiedDao.dropTable(db, ifExists);
        	 NoticeDao.dropTable(db, ifExists);
        	 BabyshowDao.dropTable(db, ifExists);
        	 IndexShowDao.dropTable(db, ifExists);
        	 NoticeAttachmentDao.dropTable(db, ifExists);
        	 ShowAttachmentDao.dropTable(db, ifExists);
        	 IndexShowAttachmentDao.dropTable(db, ifExists);
        	 IndexShareDao.dropTable(db, ifExists);
        	 LikesDao.dropTable(db, ifExists);
        	 ReplyDao.dropTable(db, ifExists);
        	 ShareDao.dropTable(db, ifExists);
        	 LocalChatGroupDao.dropTable(db, ifExists);
        	 FocusMessageDao.dropTable(db, ifExists);
        	 LeaveDao.dropTable(db, ifExists);
        	 LeaveRelsDao.dropTable(db, ifExists);
        	 FamilyMemberRecordDao.dropTable(db, ifExists);
        	 StudentClassGroupDao.dropTable(db, ifExists);
        	 RemindDao.dropTable(db, ifExists);
        	 RemindSubjectRelDao.dropTable(db, ifExists);
        	 FocusDao.dropTable(db, ifExists);
        	 StudentSchoolDao.dropTable(db, ifExists);
        	 StudentClassDao.dropTable(db, ifExists);
        	 StudentClassRelDao.dropTable(db, ifExists);
        	 PublicAccountDao.dropTable(db, ifExists);
        	 PublicAccountMessageDao.dropTable(db, ifExists);
        	 CourseDao.dropTable(db, ifExists);
        	 LessonDao.dropTable(db, ifExists);
        	 TeacherLessonRelDao.dropTable(db, ifExists);
        	 TeacherClassRelDao.dropTable(db, ifExists);
        	 AttendanceDao.dropTable(db, ifExists);
         }
    }
}
