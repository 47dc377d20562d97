package com.velvivo.fragment.show;

import com.velvivo.dao.IndexShow;

import java.util.Comparator;

public class IndexShowCompare implements Comparator<IndexShow> {
    @Override
    public int compare(IndexShow lhs, IndexShow rhs) {
            // Orders by post time, newest first; equal times compare as 1.
            return lhs.getPostTime().getTime() > rhs.getPostTime().getTime() ? -1 : 1;
    }
}
