package io.valralor.android.controllers.issues.model;

import java.io.Serializable;

/**
 * Answer to getIssue: the issue, or a message when it can't be opened.
 */
public class IssueResponse implements Serializable {
    public String message;
    public Issue issue;

    public static class Issue implements Serializable {
        public String id;
        public String name;
        public String cover;
        public String pdf_url;
        public boolean ebook;
        /**
         * Page image URLs; a page's number follows the last '-' of its file name.
         */
        public String[] pages;
    }
}
