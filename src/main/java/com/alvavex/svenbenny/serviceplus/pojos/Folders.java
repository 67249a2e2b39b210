/*
 * A tree of folders: the top-level object lists its children in folders, and each child is again a
 * Folders node with an id, a name, issue ids and sub_folders. The sub_folders entries are
 * SubFolders nodes, which nest further SubFolders in the same way. equals and hashCode walk the
 * lists element by element, so two trees match only when every level matches.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Filled by Gson from com.alvavex.fulfillmentkit.model.Folders (same JSON names). The answer is a
 * Folders whose "folders" are the top-level folders, each again a Folders with its id, name, issue
 * ids and sub folders. Folders are compared by value, so search results can drop duplicates.
 */
@Deprecated
public class Folders implements Serializable {

    /**
     * This is only read through getFoldersData; no setter exists, so it is filled reflectively or
     * stays null.
     */
    private List<Folders> folders;
    private long id;
    private String name;
    private List<Long> issue_ids;
    private List<SubFolders> sub_folders;

    /**
     * Returns the held list itself, so changes made through it also change this node's equality
     * and hash.
     */
    public List<Folders> getFoldersData() {
        return folders;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Long> getIssue_ids() {
        return issue_ids;
    }

    public void setIssue_ids(List<Long> issue_ids) {
        this.issue_ids = issue_ids;
    }

    public List<SubFolders> getSub_folders() {
        return sub_folders;
    }

    public void setSub_folders(List<SubFolders> sub_folders) {
        this.sub_folders = sub_folders;
    }

    /**
     * Returns the same field as getSub_folders.
     */
    public List<SubFolders> getSubFoldersData() {
        return sub_folders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a plain Folders, even
        // with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        Folders that = (Folders) o;
        // Objects.equals makes null fields compare safely, and List.equals recurses into the child
        // nodes, so a difference in one deep issue id makes the whole trees unequal.
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(issue_ids, that.issue_ids)
                && Objects.equals(sub_folders, that.sub_folders) && Objects.equals(folders, that.folders);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals uses, so equal trees hash alike; a node changed
        // after it was put in a HashSet may no longer be found there.
        return Objects.hash(id, name, issue_ids, sub_folders, folders);
    }

    /**
     * A folder inside a folder; it holds further sub folders of its own.
     */
    public static class SubFolders implements Serializable {

        private long id;
        private String name;
        private List<Long> issue_ids;
        private List<SubFolders> sub_folders;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Long> getIssue_ids() {
            return issue_ids;
        }

        public void setIssue_ids(List<Long> issue_ids) {
            this.issue_ids = issue_ids;
        }

        public List<SubFolders> getSub_folders() {
            return sub_folders;
        }

        public void setSub_folders(List<SubFolders> sub_folders) {
            this.sub_folders = sub_folders;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SubFolders that = (SubFolders) o;
            // Unlike Folders, there is no folders field to compare; the depth comes only from
            // sub_folders.
            return id == that.id && Objects.equals(name, that.name) && Objects.equals(issue_ids, that.issue_ids)
                    && Objects.equals(sub_folders, that.sub_folders);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, issue_ids, sub_folders);
        }
    }
}
