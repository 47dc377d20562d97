/*
 * Models a named group as a mutable, serializable bean with scalar fields plus two lazily created
 * lists of contacts and students. equals and hashCode rest only on id, so hash-based collections
 * treat groups with the same id as one. clone builds a new Groups through the nine-argument
 * constructor, then gives it fresh lists that hold the same element references.
 */
package com.velvivo.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Groups implements Serializable {

	private Long id;
	private String name;
	private String description;
	private String memberOf;
	private Long updateFlag;
	private String relationId;
	private String groupType;
	private String isUserdefined;
	private String memberIds;
	private List<Contacts> contactMembers;
	/**
	 * Primitive, so it defaults to 0; neither constructor takes it, only setSchoolId sets it.
	 */
	private long schoolId;
	private List<Student> students;

	public long getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(long schoolId) {
		this.schoolId = schoolId;
	}

	public Groups() {
	}

	public Groups(Long id) {
		this.id = id;
	}

	/**
	 * Leaves relationId, isUserdefined, memberIds and both lists null.
	 */
	public Groups(Long id, String name, String description, String memberOf, String groupType, Long updateFlag) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.memberOf = memberOf;
		this.groupType = groupType;
		this.updateFlag = updateFlag;
	}

	public Groups(Long id, String name, String description, String memberOf, Long updateFlag, String relationId,
			String groupType, String isUserdefined, String memberIds) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.memberOf = memberOf;
		this.updateFlag = updateFlag;
		this.relationId = relationId;
		this.groupType = groupType;
		this.isUserdefined = isUserdefined;
		this.memberIds = memberIds;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMemberOf() {
		return memberOf;
	}

	public void setMemberOf(String memberOf) {
		this.memberOf = memberOf;
	}

	public Long getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(Long updateFlag) {
		this.updateFlag = updateFlag;
	}

	public String getRelationId() {
		return relationId;
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public String getIsUserdefined() {
		return isUserdefined;
	}

	public void setIsUserdefined(String isUserdefined) {
		this.isUserdefined = isUserdefined;
	}

	public String getMemberIds() {
		return memberIds;
	}

	public void setMemberIds(String memberIds) {
		this.memberIds = memberIds;
	}

	public List<Contacts> getContactMembers() {
		return contactMembers;
	}

	public void setContactMembers(List<Contacts> contactMembers) {
		this.contactMembers = contactMembers;
	}

	/**
	 * Creates the list on first use, so adding works even when no list was set; a list passed to
	 * setContactMembers is added to directly.
	 */
	public void addContactMember(Contacts member) {
		if (this.contactMembers == null) {
			this.contactMembers = new ArrayList<Contacts>();
		}
		this.contactMembers.add(member);
	}

	public List<Student> getStudents() {
		return students;
	}

	public void setStudents(List<Student> students) {
		this.students = students;
	}

	/**
	 * Same lazy creation as addContactMember, for the student list.
	 */
	public void addStudent(Student student) {
		if (this.students == null) {
			this.students = new ArrayList<Student>();
		}
		this.students.add(student);
	}

	/**
	 * Compares only id: two groups with null ids are equal, and a group with id 5 equals any other
	 * group with id 5, whatever its name or members.
	 */
	@Override
	public boolean equals(Object o) {
		Long otherId = ((Groups) o).getId();
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Uses the same id as equals, so equal groups hash alike; a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * The clone's lists are new, so adding to them leaves the source unchanged, but the Contacts
	 * and Student objects are shared. Example: a source whose students is null yields a clone with
	 * an empty students list, not null.
	 */
	@Override
	public Groups clone() {
		Groups g = new Groups(id, name, description, memberOf, updateFlag, relationId, groupType, isUserdefined,
				memberIds);
		List<Contacts> members = new ArrayList<Contacts>();
		if (this.contactMembers != null && this.contactMembers.size() > 0) {
			for (Contacts c : contactMembers) {
				members.add(c);
			}
		}
		g.setContactMembers(members);

		List<Student> ls = new ArrayList<Student>();
		if (this.students != null && this.students.size() > 0) {
			for (Student s : students) {
				ls.add(s);
			}
		}
		g.setStudents(ls);
		return g;
	}

	/**
	 * String codes of the same kind as the String groupType field.
	 */
	public interface Type {
		String Type_Family = "F";
		String Type_Class = "C";
		String Type_School = "S";
	}

}
