/*
 * Tracks blerts, comments and private messages the user has deleted on this device, plus the
 * newest known copy of each blert, so that lists fetched later can be filtered and patched before
 * display. Deletions are plain id sets consulted by the filter methods, while blert versions live
 * in an id-keyed map that updateBlert both reads and refreshes. The shared instance is whatever
 * was last passed to setInstance. clear() empties all four collections at once.
 */
package com.lorveno.common.web;

import android.content.Context;

import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_PrivateMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class FSObjectManager {

    /**
     * Holds null until setInstance is called, so getInstance can return null before start-up code
     * registers a manager.
     */
    private static FSObjectManager mInstance = null;

    public static FSObjectManager getInstance() {
        return mInstance;
    }

    public static void setInstance(FSObjectManager instance) {
        mInstance = instance;
    }

    /**
     * Ids removed locally; filterDeletedBlerts drops any incoming blert whose id is in this set,
     * whatever the server still returns.
     */
    protected HashSet<Integer> mDeletedBlerts;
    /**
     * Latest version seen per blert id, used by updateBlert to keep the newer of a stored and an
     * incoming copy.
     */
    protected HashMap<Integer, FSObject_Blert> mUpdatedBlerts;
    protected HashSet<Integer> mDeletedComments;
    protected HashSet<Integer> mDeletedPrivateMessages;

    protected Context mContext;
    
    public FSObjectManager(Context context) {
        this.mContext = context;
        this.mDeletedBlerts = new HashSet<Integer>();
        this.mUpdatedBlerts = new HashMap<Integer, FSObject_Blert>();
        this.mDeletedComments = new HashSet<Integer>();
        this.mDeletedPrivateMessages = new HashSet<Integer>();
    }

    public void clear() {
        this.mDeletedBlerts.clear();
        this.mUpdatedBlerts.clear();
        this.mDeletedComments.clear();
        this.mDeletedPrivateMessages.clear();
    }

    public void deleteBlert(int blertId) {
        // Also dropping the stored version means the map never keeps a copy for an id that the
        // filters now hide.
        this.mDeletedBlerts.add(blertId);
        this.mUpdatedBlerts.remove(blertId);
    }

    public boolean isBlertDeleted(int blertId) {
        return this.mDeletedBlerts.contains(blertId);
    }

    /**
     * Builds a new list and leaves the argument unchanged; order is preserved and only ids in
     * mDeletedBlerts are skipped.
     */
    public ArrayList<FSObject_Blert> filterDeletedBlerts(ArrayList<FSObject_Blert> blerts) {
        ArrayList<FSObject_Blert> returnBlerts = new ArrayList<FSObject_Blert>();
        for (int i = 0; i < blerts.size(); i++) {
            FSObject_Blert blert = blerts.get(i);
            if (!this.isBlertDeleted(blert.getId())) {
                returnBlerts.add(blert);
            }
        }
        return returnBlerts;
    }

    /**
     * Removing and re-inserting at the same index swaps each survivor for whatever updateBlert
     * returns, so list order and size stay the same.
     */
    public ArrayList<FSObject_Blert> updateBlertsAll(ArrayList<FSObject_Blert> blerts) {
        ArrayList<FSObject_Blert> returnBlerts = this.filterDeletedBlerts(blerts);
        for (int i = 0; i < returnBlerts.size(); i++) {
            FSObject_Blert blert = this.updateBlert(returnBlerts.get(i));
            returnBlerts.remove(i);
            returnBlerts.add(i, blert);
        }
        return returnBlerts;
    }

    /**
     * Same merge as updateBlertsAll, but the result keeps only blerts whose merged copy is
     * featured.
     */
    public ArrayList<FSObject_Blert> updateBlertsAllHighlightReel(ArrayList<FSObject_Blert> blerts) {
        ArrayList<FSObject_Blert> returnBlerts = this.filterDeletedBlerts(blerts);
        for (int i = 0; i < returnBlerts.size(); i++) {
            FSObject_Blert blert = this.updateBlert(returnBlerts.get(i));
            // When a blert is dropped here the next element shifts into index i, so i steps
            // back and that next element is examined in this pass.
            returnBlerts.remove(i);
            if (blert.getFeatured()) {
                returnBlerts.add(i, blert);
            } else {
                i--;
            }
        }
        return returnBlerts;
    }

    /**
     * Returns whichever copy has the later updatedAt and records it. A missing timestamp is set to
     * now, which mutates the object passed in. On equal timestamps the incoming blert wins,
     * because after() is false. Example: stored at 10:05 and incoming at 10:00 returns the stored
     * copy; incoming at 10:10 replaces the stored one and is returned.
     */
    public FSObject_Blert updateBlert(FSObject_Blert blert) {
        if (blert == null) { 
            blert = null;
        } else {
            FSObject_Blert storedBlert = this.mUpdatedBlerts.get(blert.getId());
            if (storedBlert == null) {
                // The first sighting of an id is simply recorded and returned unchanged.
                this.mUpdatedBlerts.put(blert.getId(), blert);
            } else {
                if (blert.getUpdatedAt() == null) {
                    blert.setUpdatedAt(new Date());
                }
                
                if (storedBlert.getUpdatedAt() == null) {
                    storedBlert.setUpdatedAt(new Date());
                }
                
                if (storedBlert.getUpdatedAt().after(blert.getUpdatedAt())) {
                    blert = storedBlert;
                } else {
                    this.mUpdatedBlerts.put(blert.getId(), blert);
                }
            }
        }
        return blert;
    }
    
    /**
     * Comment deletions only filter lists; unlike blerts, no updated copies are kept for comments.
     */
    public void deleteComment(int commentId) {
        this.mDeletedComments.add(commentId);
    }
    
    public boolean isCommentDeleted(int commentId) {
        return this.mDeletedComments.contains(commentId);
    }
    
    public ArrayList<FSObject_Comment> filterDeletedComments(ArrayList<FSObject_Comment> comments) {
        ArrayList<FSObject_Comment> returnComments = new ArrayList<FSObject_Comment>();
        for (int i = 0; i < comments.size(); i++) {
            FSObject_Comment comment = comments.get(i);
            if (!this.isCommentDeleted(comment.getId())) {
                returnComments.add(comment);
            }
        }
        return returnComments;
    }

    public void deletePrivateMessage(int privateMessageId) {
        this.mDeletedPrivateMessages.add(privateMessageId);
    }

    public boolean isPrivateMessageDeleted(int privateMessageId) {
        return this.mDeletedPrivateMessages.contains(privateMessageId);
    }

    public ArrayList<FSObject_PrivateMessage> filterDeletedPrivateMessages(
        ArrayList<FSObject_PrivateMessage> privateMessages) {

        ArrayList<FSObject_PrivateMessage> returnPrivateMessages = new ArrayList<FSObject_PrivateMessage>();
        for (int i = 0; i < privateMessages.size(); i++) {
            FSObject_PrivateMessage privateMessage = privateMessages.get(i);
            if (!this.isPrivateMessageDeleted(privateMessage.getId())) {
                returnPrivateMessages.add(privateMessage);
            }
        }
        return returnPrivateMessages;
    }

}
