/*
 * Builds one greenDAO session over a single SQLiteDatabase. For each of 39 tables it copies the
 * shared DaoConfig, gives the copy an identity scope, wraps it in its DAO and registers that DAO
 * under its entity class. Callers then reach a table either through the matching getter or through
 * AbstractDaoSession's entity-based methods, which look the DAO up by the entity's class. The
 * identity scopes set up here last as long as this session object.
 */
package com.velvivo.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * One session over the local database: a DAO for every table, each with its own identity scope
 * of the type given to the constructor.
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configs from the map given to the constructor. Each copy carries
     * this session's identity scope for one table.
     */
    private final DaoConfig contactsDaoConfig;
    private final DaoConfig studentDaoConfig;
    private final DaoConfig userAliasDaoConfig;
    private final DaoConfig groupsDaoConfig;
    private final DaoConfig cgRelDaoConfig;
    private final DaoConfig csRelDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig lastModifiedDaoConfig;
    private final DaoConfig noticeDaoConfig;
    private final DaoConfig babyshowDaoConfig;
    private final DaoConfig indexShowDaoConfig;
    private final DaoConfig noticeAttachmentDaoConfig;
    private final DaoConfig showAttachmentDaoConfig;
    private final DaoConfig indexShowAttachmentDaoConfig;
    private final DaoConfig indexShareDaoConfig;
    private final DaoConfig likesDaoConfig;
    private final DaoConfig replyDaoConfig;
    private final DaoConfig shareDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig localChatGroupDaoConfig;
    private final DaoConfig focusMessageDaoConfig;
    private final DaoConfig leaveDaoConfig;
    private final DaoConfig leaveRelsDaoConfig;
    private final DaoConfig familyMemberRecordDaoConfig;
    private final DaoConfig studentClassGroupDaoConfig;
    private final DaoConfig remindDaoConfig;
    private final DaoConfig remindSubjectRelDaoConfig;
    private final DaoConfig focusDaoConfig;
    private final DaoConfig studentSchoolDaoConfig;
    private final DaoConfig studentClassDaoConfig;
    private final DaoConfig studentClassRelDaoConfig;
    private final DaoConfig publicAccountDaoConfig;
    private final DaoConfig publicAccountMessageDaoConfig;
    private final DaoConfig courseDaoConfig;
    private final DaoConfig lessonDaoConfig;
    private final DaoConfig teacherLessonRelDaoConfig;
    private final DaoConfig teacherClassRelDaoConfig;
    private final DaoConfig attendanceDaoConfig;
    /**
     * Thirty-nine configs in all, one for each DAO field below and for each registerDao call.
     */
    private final DaoConfig decidedMessageDaoConfig;

    /**
     * One DAO per table, built once in the constructor. The getters below return these same
     * instances on every call.
     */
    private final ContactsDao contactsDao;
    private final StudentDao studentDao;
    private final UserAliasDao userAliasDao;
    private final GroupsDao groupsDao;
    private final CgRelDao cgRelDao;
    private final CsRelDao csRelDao;
    private final MessageDao messageDao;
    private final LastModifiedDao lastModifiedDao;
    private final NoticeDao noticeDao;
    private final BabyshowDao babyshowDao;
    private final IndexShowDao indexShowDao;
    private final NoticeAttachmentDao noticeAttachmentDao;
    private final ShowAttachmentDao showAttachmentDao;
    private final IndexShowAttachmentDao indexShowAttachmentDao;
    private final IndexShareDao indexShareDao;
    private final LikesDao likesDao;
    private final ReplyDao replyDao;
    private final ShareDao shareDao;
    private final ConversationDao conversationDao;
    private final LocalChatGroupDao localChatGroupDao;
    private final FocusMessageDao focusMessageDao;
    private final LeaveDao leaveDao;
    private final LeaveRelsDao leaveRelsDao;
    private final FamilyMemberRecordDao familyMemberRecordDao;
    private final StudentClassGroupDao studentClassGroupDao;
    private final RemindDao remindDao;
    private final RemindSubjectRelDao remindSubjectRelDao;
    private final FocusDao focusDao;
    private final StudentSchoolDao studentSchoolDao;
    private final StudentClassDao studentClassDao;
    private final StudentClassRelDao studentClassRelDao;
    private final PublicAccountDao publicAccountDao;
    private final PublicAccountMessageDao publicAccountMessageDao;
    private final CourseDao courseDao;
    private final LessonDao lessonDao;
    private final TeacherLessonRelDao teacherLessonRelDao;
    private final TeacherClassRelDao teacherClassRelDao;
    private final AttendanceDao attendanceDao;
    /**
     * Each DAO field pairs with the config field of the same prefix, listed in the same order as
     * the constructor's steps.
     */
    private final DecidedMessageDao decidedMessageDao;

    /**
     * daoConfigMap must hold a config for every DAO class used below. A missing entry makes get
     * return null, the clone call then throws a NullPointerException, and the session is not
     * built. The one scope type applies to every table alike.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // clone gives this session its own config object. The identity scope set on the next line
        // then belongs to that copy, not to the map's entry, which may be used to build further
        // sessions.
        contactsDaoConfig = daoConfigMap.get(ContactsDao.class).clone();
        // With a caching scope type, loading the same key twice in this session returns the same
        // object. For example, two loads of Conversation id 5 give one instance, so an edit
        // through one reference is seen through the other. With IdentityScopeType.None nothing is
        // cached.
        contactsDaoConfig.initIdentityScope(type);

        // Every block repeats the same two steps. Leaving out initIdentityScope for one table
        // would leave that config without a scope, so its DAO would not cache entities.
        studentDaoConfig = daoConfigMap.get(StudentDao.class).clone();
        studentDaoConfig.initIdentityScope(type);

        userAliasDaoConfig = daoConfigMap.get(UserAliasDao.class).clone();
        userAliasDaoConfig.initIdentityScope(type);

        groupsDaoConfig = daoConfigMap.get(GroupsDao.class).clone();
        groupsDaoConfig.initIdentityScope(type);

        cgRelDaoConfig = daoConfigMap.get(CgRelDao.class).clone();
        cgRelDaoConfig.initIdentityScope(type);

        csRelDaoConfig = daoConfigMap.get(CsRelDao.class).clone();
        csRelDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        lastModifiedDaoConfig = daoConfigMap.get(LastModifiedDao.class).clone();
        lastModifiedDaoConfig.initIdentityScope(type);

        noticeDaoConfig = daoConfigMap.get(NoticeDao.class).clone();
        noticeDaoConfig.initIdentityScope(type);

        babyshowDaoConfig = daoConfigMap.get(BabyshowDao.class).clone();
        babyshowDaoConfig.initIdentityScope(type);

        indexShowDaoConfig = daoConfigMap.get(IndexShowDao.class).clone();
        indexShowDaoConfig.initIdentityScope(type);

        noticeAttachmentDaoConfig = daoConfigMap.get(NoticeAttachmentDao.class).clone();
        noticeAttachmentDaoConfig.initIdentityScope(type);

        showAttachmentDaoConfig = daoConfigMap.get(ShowAttachmentDao.class).clone();
        showAttachmentDaoConfig.initIdentityScope(type);

        indexShowAttachmentDaoConfig = daoConfigMap.get(IndexShowAttachmentDao.class).clone();
        indexShowAttachmentDaoConfig.initIdentityScope(type);

        indexShareDaoConfig = daoConfigMap.get(IndexShareDao.class).clone();
        indexShareDaoConfig.initIdentityScope(type);

        likesDaoConfig = daoConfigMap.get(LikesDao.class).clone();
        likesDaoConfig.initIdentityScope(type);

        replyDaoConfig = daoConfigMap.get(ReplyDao.class).clone();
        replyDaoConfig.initIdentityScope(type);

        shareDaoConfig = daoConfigMap.get(ShareDao.class).clone();
        shareDaoConfig.initIdentityScope(type);

        // ConversationDao gets its own scope here, so within one session two loads of the same
        // conversation id share one object.
        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        localChatGroupDaoConfig = daoConfigMap.get(LocalChatGroupDao.class).clone();
        localChatGroupDaoConfig.initIdentityScope(type);

        focusMessageDaoConfig = daoConfigMap.get(FocusMessageDao.class).clone();
        focusMessageDaoConfig.initIdentityScope(type);

        leaveDaoConfig = daoConfigMap.get(LeaveDao.class).clone();
        leaveDaoConfig.initIdentityScope(type);

        leaveRelsDaoConfig = daoConfigMap.get(LeaveRelsDao.class).clone();
        leaveRelsDaoConfig.initIdentityScope(type);

        familyMemberRecordDaoConfig = daoConfigMap.get(FamilyMemberRecordDao.class).clone();
        familyMemberRecordDaoConfig.initIdentityScope(type);

        studentClassGroupDaoConfig = daoConfigMap.get(StudentClassGroupDao.class).clone();
        studentClassGroupDaoConfig.initIdentityScope(type);

        remindDaoConfig = daoConfigMap.get(RemindDao.class).clone();
        remindDaoConfig.initIdentityScope(type);

        remindSubjectRelDaoConfig = daoConfigMap.get(RemindSubjectRelDao.class).clone();
        remindSubjectRelDaoConfig.initIdentityScope(type);

        focusDaoConfig = daoConfigMap.get(FocusDao.class).clone();
        focusDaoConfig.initIdentityScope(type);

        studentSchoolDaoConfig = daoConfigMap.get(StudentSchoolDao.class).clone();
        studentSchoolDaoConfig.initIdentityScope(type);

        studentClassDaoConfig = daoConfigMap.get(StudentClassDao.class).clone();
        studentClassDaoConfig.initIdentityScope(type);

        studentClassRelDaoConfig = daoConfigMap.get(StudentClassRelDao.class).clone();
        studentClassRelDaoConfig.initIdentityScope(type);

        publicAccountDaoConfig = daoConfigMap.get(PublicAccountDao.class).clone();
        publicAccountDaoConfig.initIdentityScope(type);

        publicAccountMessageDaoConfig = daoConfigMap.get(PublicAccountMessageDao.class).clone();
        publicAccountMessageDaoConfig.initIdentityScope(type);

        // Course and lesson configs are cloned separately, so each table keeps its own cache.
        courseDaoConfig = daoConfigMap.get(CourseDao.class).clone();
        courseDaoConfig.initIdentityScope(type);

        // Caching a course does not cache its lessons, since they sit in this separate scope.
        lessonDaoConfig = daoConfigMap.get(LessonDao.class).clone();
        lessonDaoConfig.initIdentityScope(type);

        teacherLessonRelDaoConfig = daoConfigMap.get(TeacherLessonRelDao.class).clone();
        teacherLessonRelDaoConfig.initIdentityScope(type);

        teacherClassRelDaoConfig = daoConfigMap.get(TeacherClassRelDao.class).clone();
        teacherClassRelDaoConfig.initIdentityScope(type);

        attendanceDaoConfig = daoConfigMap.get(AttendanceDao.class).clone();
        attendanceDaoConfig.initIdentityScope(type);

        // Last config. Every config must be ready before the DAO constructors below, because each
        // DAO is built from its own config.
        decidedMessageDaoConfig = daoConfigMap.get(DecidedMessageDao.class).clone();
        decidedMessageDaoConfig.initIdentityScope(type);

        // Each DAO is built from its own config copy, so it uses this session's identity scope for
        // its table.
        contactsDao = new ContactsDao(contactsDaoConfig, this);
        studentDao = new StudentDao(studentDaoConfig, this);
        userAliasDao = new UserAliasDao(userAliasDaoConfig, this);
        groupsDao = new GroupsDao(groupsDaoConfig, this);
        cgRelDao = new CgRelDao(cgRelDaoConfig, this);
        csRelDao = new CsRelDao(csRelDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        lastModifiedDao = new LastModifiedDao(lastModifiedDaoConfig, this);
        noticeDao = new NoticeDao(noticeDaoConfig, this);
        babyshowDao = new BabyshowDao(babyshowDaoConfig, this);
        indexShowDao = new IndexShowDao(indexShowDaoConfig, this);
        noticeAttachmentDao = new NoticeAttachmentDao(noticeAttachmentDaoConfig, this);
        showAttachmentDao = new ShowAttachmentDao(showAttachmentDaoConfig, this);
        indexShowAttachmentDao = new IndexShowAttachmentDao(indexShowAttachmentDaoConfig, this);
        indexShareDao = new IndexShareDao(indexShareDaoConfig, this);
        likesDao = new LikesDao(likesDaoConfig, this);
        replyDao = new ReplyDao(replyDaoConfig, this);
        shareDao = new ShareDao(shareDaoConfig, this);
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        localChatGroupDao = new LocalChatGroupDao(localChatGroupDaoConfig, this);
        focusMessageDao = new FocusMessageDao(focusMessageDaoConfig, this);
        leaveDao = new LeaveDao(leaveDaoConfig, this);
        leaveRelsDao = new LeaveRelsDao(leaveRelsDaoConfig, this);
        familyMemberRecordDao = new FamilyMemberRecordDao(familyMemberRecordDaoConfig, this);
        studentClassGroupDao = new StudentClassGroupDao(studentClassGroupDaoConfig, this);
        remindDao = new RemindDao(remindDaoConfig, this);
        remindSubjectRelDao = new RemindSubjectRelDao(remindSubjectRelDaoConfig, this);
        focusDao = new FocusDao(focusDaoConfig, this);
        studentSchoolDao = new StudentSchoolDao(studentSchoolDaoConfig, this);
        studentClassDao = new StudentClassDao(studentClassDaoConfig, this);
        studentClassRelDao = new StudentClassRelDao(studentClassRelDaoConfig, this);
        publicAccountDao = new PublicAccountDao(publicAccountDaoConfig, this);
        publicAccountMessageDao = new PublicAccountMessageDao(publicAccountMessageDaoConfig, this);
        courseDao = new CourseDao(courseDaoConfig, this);
        lessonDao = new LessonDao(lessonDaoConfig, this);
        teacherLessonRelDao = new TeacherLessonRelDao(teacherLessonRelDaoConfig, this);
        teacherClassRelDao = new TeacherClassRelDao(teacherClassRelDaoConfig, this);
        attendanceDao = new AttendanceDao(attendanceDaoConfig, this);
        // Every DAO exists before registration starts, so registerDao never receives a null.
        decidedMessageDao = new DecidedMessageDao(decidedMessageDaoConfig, this);

        // Registration maps each entity class to its DAO for AbstractDaoSession's generic methods,
        // such as insert(entity) or load(Class, key). A class left out here can still be used
        // through its getter, but not through those methods.
        registerDao(Contacts.class, contactsDao);
        registerDao(Student.class, studentDao);
        registerDao(UserAlias.class, userAliasDao);
        registerDao(Groups.class, groupsDao);
        registerDao(CgRel.class, cgRelDao);
        registerDao(CsRel.class, csRelDao);
        registerDao(Message.class, messageDao);
        registerDao(LastModified.class, lastModifiedDao);
        registerDao(Notice.class, noticeDao);
        registerDao(Babyshow.class, babyshowDao);
        registerDao(IndexShow.class, indexShowDao);
        registerDao(NoticeAttachment.class, noticeAttachmentDao);
        registerDao(ShowAttachment.class, showAttachmentDao);
        registerDao(IndexShowAttachment.class, indexShowAttachmentDao);
        registerDao(IndexShare.class, indexShareDao);
        registerDao(Likes.class, likesDao);
        registerDao(Reply.class, replyDao);
        registerDao(Share.class, shareDao);
        // Conversation entities saved through the session, for example with insert or update, are
        // routed to conversationDao by this entry.
        registerDao(Conversation.class, conversationDao);
        registerDao(LocalChatGroup.class, localChatGroupDao);
        registerDao(FocusMessage.class, focusMessageDao);
        registerDao(Leave.class, leaveDao);
        registerDao(LeaveRels.class, leaveRelsDao);
        registerDao(FamilyMemberRecord.class, familyMemberRecordDao);
        registerDao(StudentClassGroup.class, studentClassGroupDao);
        registerDao(Remind.class, remindDao);
        registerDao(RemindSubjectRel.class, remindSubjectRelDao);
        registerDao(Focus.class, focusDao);
        registerDao(StudentSchool.class, studentSchoolDao);
        registerDao(StudentClass.class, studentClassDao);
        registerDao(StudentClassRel.class, studentClassRelDao);
        registerDao(PublicAccount.class, publicAccountDao);
        registerDao(PublicAccountMessage.class, publicAccountMessageDao);
        // Course and Lesson are registered separately. Saving a Course through the session writes
        // only the COURSE row, because its extras are not a column.
        registerDao(Course.class, courseDao);
        registerDao(Lesson.class, lessonDao);
        registerDao(TeacherLessonRel.class, teacherLessonRelDao);
        registerDao(TeacherClassRel.class, teacherClassRelDao);
        registerDao(Attendance.class, attendanceDao);
        // The entity list and the DAO list must match one for one. A DAO added above without a
        // line here can be reached only through its getter.
        registerDao(DecidedMessage.class, decidedMessageDao);
    }

    /**
     * Getters return the DAO built in the constructor, never a new one, so all callers of one
     * session share its identity scopes.
     */
    public ContactsDao getContactsDao() {
        return contactsDao;
    }

    public StudentDao getStudentDao() {
        return studentDao;
    }

    public UserAliasDao getUserAliasDao() {
        return userAliasDao;
    }

    public GroupsDao getGroupsDao() {
        return groupsDao;
    }

    public CgRelDao getCgRelDao() {
        return cgRelDao;
    }

    public CsRelDao getCsRelDao() {
        return csRelDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public LastModifiedDao getLastModifiedDao() {
        return lastModifiedDao;
    }

    public NoticeDao getNoticeDao() {
        return noticeDao;
    }

    public BabyshowDao getBabyshowDao() {
        return babyshowDao;
    }

    public IndexShowDao getIndexShowDao() {
        return indexShowDao;
    }

    public NoticeAttachmentDao getNoticeAttachmentDao() {
        return noticeAttachmentDao;
    }

    public ShowAttachmentDao getShowAttachmentDao() {
        return showAttachmentDao;
    }

    public IndexShowAttachmentDao getIndexShowAttachmentDao() {
        return indexShowAttachmentDao;
    }

    public IndexShareDao getIndexShareDao() {
        return indexShareDao;
    }

    public LikesDao getLikesDao() {
        return likesDao;
    }

    public ReplyDao getReplyDao() {
        return replyDao;
    }

    public ShareDao getShareDao() {
        return shareDao;
    }

    /**
     * Returns the DAO that also offers getRecentMessage for the current user's latest conversation
     * in a chat.
     */
    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public LocalChatGroupDao getLocalChatGroupDao() {
        return localChatGroupDao;
    }

    public FocusMessageDao getFocusMessageDao() {
        return focusMessageDao;
    }

    public LeaveDao getLeaveDao() {
        return leaveDao;
    }

    public LeaveRelsDao getLeaveRelsDao() {
        return leaveRelsDao;
    }

    public FamilyMemberRecordDao getFamilyMemberRecordDao() {
        return familyMemberRecordDao;
    }

    public StudentClassGroupDao getStudentClassGroupDao() {
        return studentClassGroupDao;
    }

    public RemindDao getRemindDao() {
        return remindDao;
    }

    public RemindSubjectRelDao getRemindSubjectRelDao() {
        return remindSubjectRelDao;
    }

    public FocusDao getFocusDao() {
        return focusDao;
    }

    public StudentSchoolDao getStudentSchoolDao() {
        return studentSchoolDao;
    }

    public StudentClassDao getStudentClassDao() {
        return studentClassDao;
    }

    public StudentClassRelDao getStudentClassRelDao() {
        return studentClassRelDao;
    }

    public PublicAccountDao getPublicAccountDao() {
        return publicAccountDao;
    }

    public PublicAccountMessageDao getPublicAccountMessageDao() {
        return publicAccountMessageDao;
    }

    /**
     * Courses loaded through this DAO have null extras; lesson rows are served by getLessonDao.
     */
    public CourseDao getCourseDao() {
        return courseDao;
    }

    public LessonDao getLessonDao() {
        return lessonDao;
    }

    public TeacherLessonRelDao getTeacherLessonRelDao() {
        return teacherLessonRelDao;
    }

    public TeacherClassRelDao getTeacherClassRelDao() {
        return teacherClassRelDao;
    }

    public AttendanceDao getAttendanceDao() {
        return attendanceDao;
    }

    /**
     * Returns the same DAO registered for DecidedMessage in the constructor.
     */
    public DecidedMessageDao getDecidedMessageDao() {
        return decidedMessageDao;
    }

}
