package com.brivelor.cloud.storage;

/**
 * KiiACLEntry is ACL entry of Kii Cloud's Data Access Policy (ACL) of Bucket,
 * file, or object.
 */
public final class KiiACLEntry {

    private KiiSubject subject;
    private KiiACL.Action action;
    private boolean granted;
    private Object parent;
    /**
     * 0 means not yet computed, so a key string whose hash is 0 is recomputed on every call; the
     * setters reset it.
     */
    private int hashCache;

    /**
     * Constructs ACL entry.
     *
     * @param subject subject to grant action.
     * @param action  action to grant or revoke.
     * @param grant   indicates grant operation or revoke operation.
     */
    public KiiACLEntry(KiiSubject subject, KiiACL.Action action, boolean grant) {
        if (null == subject || null == action) {
            throw new IllegalArgumentException("subject and action can not be null");
        }
        this.subject = subject;
        this.action = action;
        this.granted = grant;
    }

    /**
     * For entries built from a cloud listing. Unlike the public constructor, it requires a parent
     * that is a file, object or bucket.
     */
    KiiACLEntry(Object parent, KiiSubject subject, KiiACL.Action action,
                boolean grant) {
        this(subject, action, grant);
        if (null == parent) {
            throw new IllegalArgumentException("parent is null");
        } else if (!(parent instanceof KiiFile)
                && !(parent instanceof KiiObject)
                && !(parent instanceof KiiBaseBucket)
                && !(parent instanceof KiiTopic)) {
            throw new IllegalArgumentException("unknown parent");
        }
        this.parent = parent;
        if (null == subject || null == action) {
            throw new IllegalArgumentException("subject and action can not be null");
        }
    }

    /**
     * Sets subject of this entry.
     *
     * @param subject subject to grant action.
     */
    public void setSubject(KiiSubject subject) {
        if (null == subject) {
            throw new IllegalArgumentException("subject can not be null");
        }
        this.subject = subject;
        hashCache = 0;
    }

    /**
     * Sets action to grant or revoke.
     *
     * @param action action to grant or revoke.
     */
    public void setAction(KiiACL.Action action) {
        if (null == action) {
            throw new IllegalArgumentException("action can not be null");
        }
        this.action = action;
        hashCache = 0;
    }

    /**
     * Sets grant operation or revoke operation.
     *
     * @param grant if the value is true, it means Grant operation.
     */
    public void setGrant(boolean grant) {
        this.granted = grant;
        hashCache = 0;
    }

    /**
     * Returns the subject.
     *
     * @return the subject.
     */
    public KiiSubject getSubject() {
        return this.subject;
    }

    /**
     * Returns the action.
     *
     * @return Returns the action.
     */
    public KiiACL.Action getAction() {
        return this.action;
    }

    /**
     * Returns the operation whether Grant operation or Revoke operation.
     *
     * @return Returns the operation whether Grant operation or Revoke operation.
     */
    public boolean grant() {
        return this.granted;
    }

    /**
     * Accepts null, unlike the package constructor; hashCode and equals then throw
     * UnsupportedOperationException through getParentId.
     */
    void setParent(Object parent) {
        this.parent = parent;
        hashCache = 0;
    }

    /**
     * Concatenates the same four parts that equals compares. Example: parent "o1", user "u1",
     * READ_EXISTING_OBJECT and grant give "o1u1READ_EXISTING_OBJECTgrant".
     */
    @Override
    public int hashCode() {
        if (hashCache == 0) {
            hashCache = new StringBuilder().append(getParentId(parent))
                    .append(getSubjectId(subject))
                    .append(KiiACL.actionName(action))
                    .append(this.granted ? "grant" : "revoke").toString().hashCode();
        }
        return hashCache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof KiiACLEntry)) {
            return false;
        }

        KiiACLEntry another = (KiiACLEntry) o;
        return isSameAs(another);
    }

    private boolean isSameAs(KiiACLEntry other) {
        // An object that is not saved yet has no id; its entries are the same only on that object.
        String parentId = getParentId(parent);
        return (parentId == null ? parent == other.parent : parentId.equals(getParentId(other.parent)))
                && granted == other.granted
                && action.equals(other.action)
                && getSubjectId(subject).equals(getSubjectId(other.subject));
    }

    /**
     * A null parent is rejected here, so any entry compared or hashed must already have a target.
     */
    static String getParentId(Object parent) {
        String parentId;
        if (null == parent) {
            throw new UnsupportedOperationException("Bucket container ACL operation has not implemented.");
        } else if (parent instanceof KiiObject) {
            parentId = ((KiiObject) parent).getObjectId();
        } else if (parent instanceof KiiFile) {
            parentId = ((KiiFile) parent).getFileId();
        } else if (parent instanceof KiiBucket) {
            parentId = ((KiiBucket) parent).getBucketId();
        } else if (parent instanceof KiiFileBucket) {
            parentId = ((KiiFileBucket) parent).getBucketId();
        } else if (parent instanceof KiiTopic) {
            parentId = ((KiiTopic) parent).getName();
        } else {
            throw new RuntimeException("Unexpected error." + parent.getClass().getCanonicalName());
        }
        return parentId;
    }

    /**
     * Returns the bare id, unlike KiiACL.subjectId, which adds a UserID: or GroupID: prefix.
     */
    static String getSubjectId(KiiSubject subject) {
        String subjectId = "";
        if (subject instanceof KiiUser) {
            subjectId = ((KiiUser) subject).getUserId();
        } else if (subject instanceof KiiGroup) {
            subjectId = ((KiiGroup) subject).getGroupId();
        } else if (subject instanceof KiiAnyAuthenticatedUser) {
            subjectId = "ANY_AUTHENTICATED_USER";
        } else if (subject instanceof KiiAnonymousUser) {
            subjectId = "ANONYMOUS_USER";
        } else {
            throw new RuntimeException("Unexpected error." + subject.getClass().getCanonicalName());
        }
        return subjectId;
    }
}
