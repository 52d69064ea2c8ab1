/*
 * Ordered, duplicate-free list of non-negative download ids; DownloadManager takes firstId as the
 * next id to hand to the service.
 */
package com.tortemex.pandastory.download;

import java.util.ArrayList;

class DownloadQueue {

    private final byte[] lock = new byte[0];
    private final ArrayList<Integer> ids = new ArrayList<Integer>();

    public long firstId() {
        // -1 marks an empty queue, and callers test for it before starting anything.
        return ids.size() == 0 ? -1 : ids.get(0);
    }

    public void addAll(int[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        for (int i : ids) {
            add(i);
        }
    }

    /**
     * Negative ids and ids already present are ignored and return false, so re-adding an id keeps
     * its original position.
     */
    public boolean add(int id) {
        boolean result = false;
        if (id >= 0) {
            if (!ids.contains(id)) {
                synchronized (lock) {
                    ids.add(id);
                    result = true;
                }
            }
        }
        return result;
    }

    public void removeAll(int[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        for (int i : ids) {
            remove(i);
        }
    }

    public boolean remove(int id) {
        boolean result = false;
        if (id >= 0) {
            int index = ids.indexOf(id);
            if (index >= 0) {
                synchronized (lock) {
                    // index is an int, so this removes by position, not by value.
                    ids.remove(index);
                    result = true;
                }
            }
        }
        return result;
    }

}
