/*
 * Holds the fixed screen names that the fragments pass to AnalyticsTracker, plus an integer limit
 * of 5. Each value is reachable through a static getter and through the Accessor instance in
 * DEFAULT. The Accessor methods only forward to those getters, so both paths always return the
 * same values.
 */
package com.quavavia.missinginformation.common;

public final class ScreenNames {
    /**
     * These texts are exactly what the analytics calls receive, so changing one changes the
     * reported screen name.
     */
    private static final String START_UP_VIEW = "Start Up View";
    private static final String LOGIN = "Login";
    private static final String LOGIN_STEP_1 = "Login Step 1";
    private static final String LOGIN_STEP_2 = "Login Step 2";
    private static final String DASHBOARD = "Dashboard";
    private static final String CONTACT_US = "Contact Us";
    private static final String FAQS = "FAQs";
    private static final String SELECT_DOCUMENT = "Select Document";
    private static final String SELECT_FORM_TYPE = "Select Form Type";
    private static final String CAMERA = "Camera";
    private static final String PHOTO_SUBMISSION = "Photo Submission";
    private static final String SUBMITTED_DOCUMENTS = "Submitted Documents";
    /**
     * Both getLimit methods return this value unchanged.
     */
    private static final int LIMIT =5;


    /**
     * Each static getter returns its constant directly; for example, getCameraScreen yields
     * Camera.
     */
    public static final String getCameraScreen() {
        return CAMERA;
    }

    public static final String getContactUsScreen() {
        return CONTACT_US;
    }

    public static final String getDashboardScreen() {
        return DASHBOARD;
    }

    public static final String getFaqsScreen() {
        return FAQS;
    }

    public static final String getStartUpScreen() {
        return START_UP_VIEW;
    }

    public static final String getLoginScreen() {
        return LOGIN;
    }

    public static final String getLoginStep1Screen() {
        return LOGIN_STEP_1;
    }

    public static final String getLoginStep2Screen() {
        return LOGIN_STEP_2;
    }

    public static final String getPhotoSubmissionScreen() {
        return PHOTO_SUBMISSION;
    }

    /**
     * The document type screen records its views and its document.selected clicks under this name.
     */
    public static final String getSelectDocumentScreen() {
        return SELECT_DOCUMENT;
    }

    /**
     * The subtype selection fragment records its screen view and its formtype.selected clicks
     * under this name.
     */
    public static final String getSelectFormTypeScreen() {
        return SELECT_FORM_TYPE;
    }

    public static final String getSubmittedDocumentsScreen() {
        return SUBMITTED_DOCUMENTS;
    }
    public static final int getLimit() {
        return LIMIT;
    }

    /**
     * Instance-style access to the same values. The marker constructor only delegates to the
     * private one, and DEFAULT is the only instance this class creates.
     */
    public static final class Accessor {
        private Accessor() {
        }

        public Accessor(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final String getCameraScreen() {
            return ScreenNames.getCameraScreen();
        }

        public final String getContactUsScreen() {
            return ScreenNames.getContactUsScreen();
        }

        public final String getDashboardScreen() {
            return ScreenNames.getDashboardScreen();
        }

        public final String getFaqsScreen() {
            return ScreenNames.getFaqsScreen();
        }

        public final String getStartUpScreen() {
            return ScreenNames.getStartUpScreen();
        }
        public final String getLoginScreen() {
            return ScreenNames.getLoginScreen();
        }

        public final String getLoginStep1Screen() {
            return ScreenNames.getLoginStep1Screen();
        }

        public final String getLoginStep2Screen() {
            return ScreenNames.getLoginStep2Screen();
        }

        public final String getPhotoSubmissionScreen() {
            return ScreenNames.getPhotoSubmissionScreen();
        }

        public final String getSelectDocumentScreen() {
            return ScreenNames.getSelectDocumentScreen();
        }

        public final String getSelectFormTypeScreen() {
            return ScreenNames.getSelectFormTypeScreen();
        }

        public final String getSubmittedDocumentsScreen() {
            return ScreenNames.getSubmittedDocumentsScreen();
        }
        /**
         * Forwards to the static getLimit, which gives 5.
         */
        public final int getLimit() { return ScreenNames.getLimit();
        }

    }

    /**
     * The shared Accessor that the fragments reach as ScreenNames.DEFAULT.
     */
    public static final Accessor DEFAULT = new Accessor(null);
}
