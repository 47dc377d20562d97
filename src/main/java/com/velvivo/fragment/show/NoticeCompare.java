package com.velvivo.fragment.show;

import com.velvivo.dao.Notice;

import java.util.Comparator;

public class NoticeCompare implements Comparator<Notice> {
    @Override
    public int compare(Notice lhs, Notice rhs) {
            // Orders by post time, newest first; equal times compare as 1.
            return lhs.getPostTime().getTime() > rhs.getPostTime().getTime() ? -1 : 1;
    }
}
