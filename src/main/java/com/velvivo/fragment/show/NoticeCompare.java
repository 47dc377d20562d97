package com.velvivo.fragment.show;

import com.velvivo.dao.Notice;

import java.util.Comparator;

public class NoticeCompare implements Comparator<Notice> {
    @Override
    public int compare(Notice lhs, Notice rhs) {
            // Orders by post time, newest first; equal times compare as 0.
            long l = lhs.getPostTime().getTime(), r = rhs.getPostTime().getTime();
            return l > r ? -1 : (l < r ? 1 : 0);
    }
}
