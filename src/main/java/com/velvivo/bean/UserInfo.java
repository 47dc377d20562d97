package com.velvivo.bean;

import com.velvivo.dao.Contacts;
import com.velvivo.dao.Student;

import java.util.List;

/**
 * A user's profile as the server returns it ({"user": ..., "students": [...]}): the contact and
 * the students that user follows.
 */
public class UserInfo {

	private Contacts user;
	private List<Student> students;

	public Contacts getUser() {
		return user;
	}

	public void setUser(Contacts user) {
		this.user = user;
	}

	public List<Student> getStudents() {
		return students;
	}

	public void setStudents(List<Student> students) {
		this.students = students;
	}
}
