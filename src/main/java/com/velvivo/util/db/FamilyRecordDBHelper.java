/*
 * Stores family-member application records for the current user, with their student class groups
 * in a separate table linked by recordId. Reads require memberOf to equal
 * VelvivoApp.getCurrentUser and split records by comparing initiatorAuthId with getCurrentUserId:
 * loadAll takes records others started, loadMyRecord those this user started. Each loaded record
 * then gets its groups through one extra query per record.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.FamilyMemberRecord;
import com.velvivo.dao.FamilyMemberRecordDao;
import com.velvivo.dao.StudentClassGroup;
import com.velvivo.dao.StudentClassGroupDao;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class FamilyRecordDBHelper {
	public static FamilyMemberRecord get(long id) {

		QueryBuilder<FamilyMemberRecord> fqb = VelvivoApp.getInstance()
				.getDaoSession().getFamilyMemberRecordDao().queryBuilder();
		fqb.where(FamilyMemberRecordDao.Properties.Id.eq(id),
				FamilyMemberRecordDao.Properties.MemberOf.eq(VelvivoApp
						.getCurrentUser()));
		// Gives null when the id exists only under another user, since both conditions must hold.
		return fqb.unique();
	}

	/**
	 * Records held by the current user that someone else initiated, meaning initiator is not
	 * getCurrentUserId. They come oldest first, each with its student class groups attached.
	 */
	public static List<FamilyMemberRecord> loadAll() {
		QueryBuilder<FamilyMemberRecord> fqb = VelvivoApp.getInstance()
				.getDaoSession().getFamilyMemberRecordDao().queryBuilder();
		fqb.where(
				FamilyMemberRecordDao.Properties.InitiatorAuthId
						.notEq(VelvivoApp.getCurrentUserId()),
				FamilyMemberRecordDao.Properties.MemberOf.eq(VelvivoApp
						.getCurrentUser()));
		fqb.orderAsc(FamilyMemberRecordDao.Properties.CreateTime);
		List<FamilyMemberRecord> records = fqb.list();

		// One StudentClassGroup query runs for each record, so the cost grows with the number of
		// records.
		if (records != null && records.size() > 0) {
			for (FamilyMemberRecord r : records) {
				QueryBuilder<StudentClassGroup> sqb = VelvivoApp.getInstance()
						.getDaoSession().getStudentClassGroupDao()
						.queryBuilder();
				sqb.where(
						StudentClassGroupDao.Properties.RecordId.eq(r.getId()));
				List<StudentClassGroup> ls = sqb.list();
				r.setStudentClassGroup(ls);
			}
		}
		return records;
	}

	// 只加载我自己发起的申请记录
	public static List<FamilyMemberRecord> loadMyRecord() {
		List<FamilyMemberRecord> records;
		// With no current user the database is not queried, and an empty list is returned rather
		// than null.
		if (StringUtil.isEmptyOrCharNull(VelvivoApp.getCurrentUser())) {
			records = new ArrayList<FamilyMemberRecord>();
		} else {
			QueryBuilder<FamilyMemberRecord> fqb = VelvivoApp.getInstance()
					.getDaoSession().getFamilyMemberRecordDao().queryBuilder();
			fqb.where(
					FamilyMemberRecordDao.Properties.InitiatorAuthId
							.eq(VelvivoApp.getCurrentUserId()),
					FamilyMemberRecordDao.Properties.MemberOf.eq(VelvivoApp
							.getCurrentUser()));
			fqb.orderAsc(FamilyMemberRecordDao.Properties.CreateTime);
			records = fqb.list();

			if (records != null && records.size() > 0) {
				for (FamilyMemberRecord r : records) {
					QueryBuilder<StudentClassGroup> sqb = VelvivoApp
							.getInstance().getDaoSession()
							.getStudentClassGroupDao().queryBuilder();
					sqb.where(StudentClassGroupDao.Properties.RecordId.eq(r
							.getId()));
					List<StudentClassGroup> ls = sqb.list();
					r.setStudentClassGroup(ls);
				}
			}
		}
		return records;
	}

	public static void insertOrReplace(FamilyMemberRecord record) {
		// Ownership is always overwritten with the current user, whatever the caller set.
		record.setMemberOf(VelvivoApp.getCurrentUser());
		FamilyMemberRecordDao dao = VelvivoApp.getInstance().getDaoSession()
				.getFamilyMemberRecordDao();

		// The record is written before its groups, which take their recordId from record.getId().
		dao.insertOrReplace(record);

		if (record.getStudentClassGroup() != null
				&& record.getStudentClassGroup().size() > 0) {
			for (StudentClassGroup s : record.getStudentClassGroup()) {
				// Groups are added with plain insert, so saving the same record again leaves its
				// earlier group rows in place.
				s.setRecordId(record.getId());
				VelvivoApp.getInstance().getDaoSession()
						.getStudentClassGroupDao().insert(s);
			}
		}
	}
}
