package com.velvivo.fragment.show;

import com.velvivo.dao.IndexShow;

import java.util.Comparator;

public class IndexShowCompare implements Comparator<IndexShow> {
    @Override
    public int compare(IndexShow lhs, IndexShow rhs) {
            // Orders by post time, newest first; equal times compare as 0.
            long l = lhs.getPostTime().getTime(), r = rhs.getPostTime().getTime();
            return l > r ? -1 : (l < r ? 1 : 0);
    }
}
