/*
 * Shows the outcome of a document submission. newInstance packs the image count, submission id and
 * response code into the fragment's arguments, and onCreate copies them into fields and registers
 * a back callback that ignores back presses. onViewCreated sets the toolbar, fills the image-count
 * text and then branches on the response code. Code "700100" shows the success views, the assistor
 * confirmation texts and the tracking number; any other code hides those views and shows failure
 * texts. In both branches the close button is wired last, and it returns to AssistorFlowActivity
 * and finishes the current activity.
 */
package com.quavavia.missinginformation.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.AppCompatImageView;

import com.quavavia.missinginformation.ResourceIds;
import com.quavavia.missinginformation.ui.activities.AssistorFlowActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class AssistorSubmittedFragment extends BaseFragment {
    public static final Factory Companion = new Factory(null);
    /**
     * Set once in the static initializer to the class's simple name, and returned by both
     * getFragmentTag methods.
     */
    private static final String tag;
    private HashMap<Integer, View> viewCache;
    /**
     * Defaults to 1, the same fallback onCreate uses when the argument is missing; a value of 1
     * selects the singular image-count string.
     */
    private int imageCount = 1;
    /**
     * Stays null until onCreate reads the arguments; onViewCreated throws if it is still null.
     */
    private String responseCode;
    /**
     * Read only in the "700100" branch of onViewCreated, which throws if it is null there.
     */
    private String submissionId;

    public static final class Factory {
        private Factory() {
        }

        public final String getFragmentTag() {
            return AssistorSubmittedFragment.getFragmentTag();
        }

        /**
         * The values are kept in the fragment's arguments, so a fragment the system recreates
         * gets them back in onCreate. onViewCreated needs responseCode, and also needs
         * submissionId for code "700100".
         */
        public final AssistorSubmittedFragment newInstance(int imageCount, String submissionId, String responseCode) {
            Intrinsics.checkNotNullParameter(submissionId, "submissionId");
            Intrinsics.checkNotNullParameter(responseCode, "responseCode");
            AssistorSubmittedFragment fragment = new AssistorSubmittedFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("imageCount", imageCount);
            arguments.putString("submissionId", submissionId);
            arguments.putString("responseCode", responseCode);
            fragment.setArguments(arguments);
            return fragment;
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        String simpleName = AssistorSubmittedFragment.class.getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName, "AssistorSubmittedDocumen\u2026nt::class.java.simpleName");
        tag = simpleName;
    }

    public static final String getFragmentTag() {
        return tag;
    }

    /**
     * Static setters that onCreate uses to copy the parsed arguments into the instance.
     */
    public static final void setImageCount(AssistorSubmittedFragment fragment, int imageCount) {
        fragment.imageCount = imageCount;
    }

    public static final void setResponseCode(AssistorSubmittedFragment fragment, String responseCode) {
        fragment.responseCode = responseCode;
    }

    public static final void setSubmissionId(AssistorSubmittedFragment fragment, String submissionId) {
        fragment.submissionId = submissionId;
    }

    /**
     * Runs at the end of onViewCreated. The cast assumes findCachedView finds a Button for
     * closeButton, so the view must already exist.
     */
    private final void setupCloseButton() {
        ((Button) findCachedView(ResourceIds.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(AssistorSubmittedFragment.this.getActivity(), AssistorFlowActivity.class);
                // An existing AssistorFlowActivity is brought forward and activities above
                // it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AssistorSubmittedFragment.this.startActivity(intent);
                // The Activity from getActivity() is finished after startActivity runs. A null result skips finishing.
                Activity activity = AssistorSubmittedFragment.this.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void clearViewCache() {
        HashMap<Integer, View> hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getInt falls back to 1 when the key is missing, but getString returns null, so a
            // fragment without these arguments keeps responseCode null and fails later in
            // onViewCreated.
            setImageCount(this, arguments.getInt("imageCount", 1));
            setSubmissionId(this, arguments.getString("submissionId"));
            setResponseCode(this, arguments.getString("responseCode"));
        }
        // Because the callback is added with this fragment as lifecycle owner, it is active only
        // while the fragment is at least started and is removed when the fragment is destroyed.
        ComponentActivity activity = getActivity();
        if (activity != null) {
            OnBackPressedDispatcher dispatcher = activity.getOnBackPressedDispatcher();
            if (dispatcher != null) {
                // Back presses are swallowed on this screen.
                dispatcher.addCallback(this, new NoopBackCallback(true));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // The title set here is temporary; both branches below replace it.
        TextView tv_action_bar_title = (TextView) findCachedView(ResourceIds.actionBarTitle);
        Intrinsics.checkNotNullExpressionValue(tv_action_bar_title, "actionBarTitle");
        tv_action_bar_title.setText("Documents Submitted");
        ImageView iv_back_image = (ImageView) findCachedView(ResourceIds.backButton);
        Intrinsics.checkNotNullExpressionValue(iv_back_image, "backButton");
        // Back and cancel are hidden but still take their layout space.
        iv_back_image.setVisibility(View.INVISIBLE);
        TextView tv_cancel_button = (TextView) findCachedView(ResourceIds.cancelButton);
        Intrinsics.checkNotNullExpressionValue(tv_cancel_button, "cancelButton");
        tv_cancel_button.setVisibility(View.INVISIBLE);
        TextView tv_image_count;
        String string;
        String expression;
        // Only exactly 1 picks the singular string; 0, negative numbers and anything above 1 use
        // the plural. For example, imageCount 3 loads images_count_plural and replaces "<0>" with
        // "3".
        if (this.imageCount == 1) {
            tv_image_count = (TextView) findCachedView(ResourceIds.image_count);
            Intrinsics.checkNotNullExpressionValue(tv_image_count, "image_count");
            string = getResources().getString(com.quavavia.missinginformation.nysoh.R.string.images_count_singular);
            expression = "resources.getString(R.st\u2026ng.images_count_singular)";
        } else {
            tv_image_count = (TextView) findCachedView(ResourceIds.image_count);
            Intrinsics.checkNotNullExpressionValue(tv_image_count, "image_count");
            string = getResources().getString(com.quavavia.missinginformation.nysoh.R.string.images_count_plural);
            expression = "resources.getString(R.string.images_count_plural)";
        }
        Intrinsics.checkNotNullExpressionValue(string, expression);
        // Put the image count in place of the "<0>" placeholder.
        tv_image_count.setText(string.replace("<0>", String.valueOf(this.imageCount)));
        // A null code raises Kotlin's uninitialized-property exception, so neither branch nor the
        // close button setup runs.
        if (this.responseCode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("responseCode");
            throw null;
        }
        // Only the exact code "700100" shows the check image, count, tracking number and
        // instructions, along with the assistor confirmation texts.
        if (Intrinsics.areEqual(this.responseCode, "700100")) {
            AppCompatImageView checkImage = (AppCompatImageView) findCachedView(ResourceIds.checkImage);
            Intrinsics.checkNotNullExpressionValue(checkImage, "checkImage");
            checkImage.setVisibility(View.VISIBLE);
            TextView textView = (TextView) findCachedView(ResourceIds.image_count);
            Intrinsics.checkNotNullExpressionValue(textView, "image_count");
            textView.setVisibility(View.VISIBLE);
            TextView trackingNumberValueView = (TextView) findCachedView(ResourceIds.tracking_number_value);
            Intrinsics.checkNotNullExpressionValue(trackingNumberValueView, "tracking_number_value");
            trackingNumberValueView.setVisibility(View.VISIBLE);
            TextView trackingNumberLabelView = (TextView) findCachedView(ResourceIds.tracking_number_label);
            Intrinsics.checkNotNullExpressionValue(trackingNumberLabelView, "tracking_number_label");
            trackingNumberLabelView.setVisibility(View.VISIBLE);
            TextView confirmationDocumentInstructionsView = (TextView) findCachedView(ResourceIds.confirmation_document_instructions);
            Intrinsics.checkNotNullExpressionValue(confirmationDocumentInstructionsView, "confirmation_document_instructions");
            confirmationDocumentInstructionsView.setVisibility(View.VISIBLE);
            tv_action_bar_title.setText(getString(com.quavavia.missinginformation.nysoh.R.string.confirmation_title_assistor));
            TextView tv_confirmation_message = (TextView) findCachedView(ResourceIds.confirmation_message);
            Intrinsics.checkNotNullExpressionValue(tv_confirmation_message, "confirmation_message");
            tv_confirmation_message.setText(getString(com.quavavia.missinginformation.nysoh.R.string.confirmation_message_assistor));
            TextView tv_tracking_number = (TextView) findCachedView(ResourceIds.tracking_number_value);
            Intrinsics.checkNotNullExpressionValue(tv_tracking_number, "tracking_number_value");
            // The tracking number shown is the submission id passed to newInstance; a null id
            // throws here instead of showing an empty field.
            String str = this.submissionId;
            if (str != null) {
                tv_tracking_number.setText(str);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("submissionId");
                throw null;
            }
        } else {
            // Any other code hides those views with View.GONE, so they take no space, and
            // shows the failure title and message.
            AppCompatImageView checkImage2 = (AppCompatImageView) findCachedView(ResourceIds.checkImage);
            Intrinsics.checkNotNullExpressionValue(checkImage2, "checkImage");
            checkImage2.setVisibility(View.GONE);
            TextView textView2 = (TextView) findCachedView(ResourceIds.image_count);
            Intrinsics.checkNotNullExpressionValue(textView2, "image_count");
            textView2.setVisibility(View.GONE);
            TextView trackingNumberValueView2 = (TextView) findCachedView(ResourceIds.tracking_number_value);
            Intrinsics.checkNotNullExpressionValue(trackingNumberValueView2, "tracking_number_value");
            trackingNumberValueView2.setVisibility(View.GONE);
            TextView trackingNumberLabelView2 = (TextView) findCachedView(ResourceIds.tracking_number_label);
            Intrinsics.checkNotNullExpressionValue(trackingNumberLabelView2, "tracking_number_label");
            trackingNumberLabelView2.setVisibility(View.GONE);
            TextView confirmationDocumentInstructionsView2 = (TextView) findCachedView(ResourceIds.confirmation_document_instructions);
            Intrinsics.checkNotNullExpressionValue(confirmationDocumentInstructionsView2, "confirmation_document_instructions");
            confirmationDocumentInstructionsView2.setVisibility(View.GONE);
            tv_action_bar_title.setText(getString(com.quavavia.missinginformation.nysoh.R.string.submission_request_failure_title));
            TextView tv_confirmation_message2 = (TextView) findCachedView(ResourceIds.confirmation_message);
            Intrinsics.checkNotNullExpressionValue(tv_confirmation_message2, "confirmation_message");
            tv_confirmation_message2.setText(getString(com.quavavia.missinginformation.nysoh.R.string.submission_request_failure_message));
        }
        // Reached after either branch, so the close button works on both the success screen and
        // the failure screen.
        setupCloseButton();
    }

    /**
     * Same per-id cache as in the other fragments: the map is created on the first call, and when
     * getView() is null it returns null without storing anything.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(com.quavavia.missinginformation.nysoh.R.layout.fragment_assistor_submitted_documents, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied after the view is destroyed so lookups after a new onCreateView find the new
        // views.
        clearViewCache();
    }
}
