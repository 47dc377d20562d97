/*
 * Persists decided messages for the current user and rebuilds their student links on load.
 * insertOrUpdate saves the referenced students through StudentDBHelper and stores only their
 * uniqueIds on the message, as a single id or a comma-separated list. loadAll reverses that by
 * loading each id back into a Student. Both methods scope rows by VelvivoApp.getCurrentUser as
 * owner.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.DecidedMessage;
import com.velvivo.dao.DecidedMessageDao;
import com.velvivo.dao.Student;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class DecidedMessageDBHelper {
    public static boolean insertOrUpdate(DecidedMessage message) {
        message.setOwner(VelvivoApp.getCurrentUser());
        boolean qcExist = false;
        DecidedMessageDao dao = VelvivoApp.getInstance().getDaoSession()
                .getDecidedMessageDao();
        if(message.getUndecidedStudent()!=null){
            StudentDBHelper.insertStudent(message.getUndecidedStudent());
            message.setUndecidedStudentId(message.getUndecidedStudent().getUniqueId());
        }
        if(message.getSameNameStudents()!=null && message.getSameNameStudents().size()>0){
            StringBuilder sb = new StringBuilder();
            for(Student s:message.getSameNameStudents()){
                StudentDBHelper.insertStudent(s);
                sb.append(s.getUniqueId()).append(",");
            }
            // Drops the trailing comma: uniqueIds 7 and 9 build "7,9," and store "7,9".
            sb.setLength(sb.length()-1);
            message.setSameNameStudentIds(sb.toString());
        }
        DecidedMessage ms = dao
                .load(message.getId());
        if (ms != null) {// 已存在
            // Read is sticky: the row stays read if either the stored or the incoming copy is
            // read, so resending a message cannot mark it unread again.
            message.setRead(Boolean.TRUE.equals(ms.getRead()) || Boolean.TRUE.equals(message.getRead()));
            dao.update(message);
            qcExist = true;
        } else {
            dao.insert(message);
        }
        // True means a row with this id already existed and was updated.
        return qcExist;
    }

    public static DecidedMessage getDecidedMessage(long id) {
        return VelvivoApp.getInstance().getDaoSession()
                .getDecidedMessageDao().load(id);
    }
    
    public static List<DecidedMessage> loadAll(){
        DecidedMessageDao dao =  VelvivoApp.getInstance().getDaoSession()
                .getDecidedMessageDao();
        QueryBuilder<DecidedMessage>  dqb = dao.queryBuilder();
        dqb.where(DecidedMessageDao.Properties.Owner.eq(VelvivoApp.getCurrentUser()));
        dqb.orderDesc(DecidedMessageDao.Properties.CreateDate);
        List<DecidedMessage> ms = dqb.list();
        for(int i =0;i<ms.size();i++){
            DecidedMessage m = ms.get(i);
            // An id of 0 is treated like null, meaning no undecided student.
            if(m.getUndecidedStudentId()!=null && m.getUndecidedStudentId()!=0){
                m.setUndecidedStudent(StudentDBHelper.getStudent(m.getUndecidedStudentId()));
            }
            if(!StringUtil.isEmptyOrCharNull(m.getSameNameStudentIds())){
                String[] ids = m.getSameNameStudentIds().split(",");
                List<Student> sameStudents = new ArrayList<Student>();
                for(int j = 0;j<ids.length;j++){
                    // Each part must parse as a long. Students come back in stored order, and each
                    // list entry is whatever getStudent returns for that id.
                    sameStudents.add(StudentDBHelper.getStudent(Long.parseLong(ids[j])));
                }
                m.setSameNameStudents(sameStudents);
            }
        }
        return ms;
    }
}
