/*
 * Builds an alert entirely in code: a semi-transparent full-screen overlay with a white rounded
 * panel centered in it that holds a title, a message and two buttons. Every constructor calls
 * initViews, which creates the child views, gives them generated IDs and links them with
 * RelativeLayout rules. Callers fill in texts and click handlers through the setters. onClick
 * compares the clicked view's ID with the two buttons' IDs and calls the matching
 * GNSRewardAlertDialogViewOnClickListener.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.privonia.gnadsdk.common.GNUtil;

public class GNSRewardAlertDialogView extends RelativeLayout implements View.OnClickListener {

    private RelativeLayout mContentViewLayout;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private Button mPositiveButton;
    /**
     * Set by setPositiveButton; onClick calls it without a null check, so it must be set before
     * the button can be pressed.
     */
    private GNSRewardAlertDialogViewOnClickListener mPositiveVideoButtonListener;
    private Button mNegativeButton;
    /**
     * Set by setNegativeButton; the same precondition holds as for the positive listener.
     */
    private GNSRewardAlertDialogViewOnClickListener mNegativeButtonListener;
    /**
     * Shorter side of the display in pixels, so the panel keeps the same size in portrait and
     * landscape.
     */
    private double screenWidth;

    public GNSRewardAlertDialogView(Context context) {
        super(context);
        initViews();
    }

    public GNSRewardAlertDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GNSRewardAlertDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public GNSRewardAlertDialogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * IDs come from View.generateViewId and must exist before initViews adds rules such as BELOW,
     * ABOVE and LEFT_OF, which refer to sibling views by ID.
     */
    private void initViewIds() {
        mContentViewLayout = new RelativeLayout(getContext());
        mContentViewLayout.setId(View.generateViewId());

        mTitleTextView = new TextView(getContext());
        mTitleTextView.setId(View.generateViewId());

        mPositiveButton = new Button(getContext());
        mPositiveButton.setId(View.generateViewId());

        mMessageTextView = new TextView(getContext());
        mMessageTextView.setId(View.generateViewId());

        mNegativeButton = new Button(getContext());
        mNegativeButton.setId(View.generateViewId());
    }

    public void initViews() {
        // Uses the system display metrics: a 1080x1920 display gives 1080.
        screenWidth = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        initViewIds();

        // フルスクリーンレイアウト
        setBackgroundColor(Color.parseColor("#80000000"));

        // コンテントビューレイアウト
        mContentViewLayout.setPadding(GNUtil.convertDpToPxInt(10, getContext()), GNUtil.convertDpToPxInt(10, getContext()), GNUtil.convertDpToPxInt(10, getContext()), GNUtil.convertDpToPxInt(10, getContext()));
        GradientDrawable contentViewLayoutBackground = new GradientDrawable();
        contentViewLayoutBackground.setCornerRadius(GNUtil.convertDpToPxInt(5, getContext()));
        contentViewLayoutBackground.setColor(Color.parseColor("#FFFFFF"));
        mContentViewLayout.setBackground(contentViewLayoutBackground);
        addView(mContentViewLayout);

        // Panel is 80% of the short side wide and 50% of it tall: 1080 gives 864 by 540 pixels,
        // centered in this overlay.
        LayoutParams contentViewLayoutParams = new LayoutParams((int)(screenWidth * 0.8), (int)(screenWidth * 0.5));
        contentViewLayoutParams.addRule(CENTER_IN_PARENT, TRUE);
        mContentViewLayout.setLayoutParams(contentViewLayoutParams);

        // タイトルテキストビュー
        mContentViewLayout.addView(mTitleTextView);
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        mTitleTextView.setTextColor(Color.parseColor("#4A83F2"));
        LayoutParams titleTextViewLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextViewLayoutParams.addRule(ALIGN_PARENT_LEFT, TRUE);
        titleTextViewLayoutParams.addRule(ALIGN_PARENT_TOP, TRUE);
        mTitleTextView.setLayoutParams(titleTextViewLayoutParams);

        // メッセージテキストビュー
        mContentViewLayout.addView(mMessageTextView);
        mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        mMessageTextView.setTextColor(Color.parseColor("#919191"));
        LayoutParams messageTextViewLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageTextViewLayoutParams.addRule(BELOW, mTitleTextView.getId());
        messageTextViewLayoutParams.addRule(ALIGN_PARENT_LEFT, TRUE);
        // Places the message between the title and the positive button; the ABOVE rule works
        // before the button is added because its ID was already generated in initViewIds.
        messageTextViewLayoutParams.addRule(ABOVE, mPositiveButton.getId());
        mMessageTextView.setLayoutParams(messageTextViewLayoutParams);


        // 動画再生ボタン
        mPositiveButton.setOnClickListener(this);
        mPositiveButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        mPositiveButton.setPadding(GNUtil.convertDpToPxInt(10, getContext()), 0, GNUtil.convertDpToPxInt(10, getContext()), 0);
        mPositiveButton.setAllCaps(false);
        GradientDrawable positiveButtonBackground = new GradientDrawable();
        positiveButtonBackground.setCornerRadius(GNUtil.convertDpToPxInt(5, getContext()));
        positiveButtonBackground.setColor(Color.parseColor("#4A83F2"));
        mPositiveButton.setBackground(positiveButtonBackground);
        mContentViewLayout.addView(mPositiveButton);
        LayoutParams positiveButtonLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom-right corner of the panel; the negative button is anchored to this position.
        positiveButtonLayoutParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        positiveButtonLayoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        mPositiveButton.setLayoutParams(positiveButtonLayoutParams);


        mNegativeButton.setOnClickListener(this);
        mNegativeButton.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        mNegativeButton.setTextColor(Color.parseColor("#4A83F2"));
        mNegativeButton.setTypeface(Typeface.DEFAULT_BOLD);
        mNegativeButton.setAllCaps(false);
        mContentViewLayout.addView(mNegativeButton);
        LayoutParams negativeButtonLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Left of the positive button on the same bottom edge, so the two form a right-aligned
        // row; the transparent background makes it read as a text button.
        negativeButtonLayoutParams.addRule(LEFT_OF, mPositiveButton.getId());
        negativeButtonLayoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        mNegativeButton.setLayoutParams(negativeButtonLayoutParams);

    }

    @Override
    public void onClick(View v) {
        // Dispatches by generated ID, so views other than the two buttons fall through without a
        // call.
        if (v.getId() == mPositiveButton.getId()) {
            mPositiveVideoButtonListener.onClick();
        } else if (v.getId() == mNegativeButton.getId()) {
            mNegativeButtonListener.onClick();
        }
    }

    public void setMessage(String message) {
        if (mMessageTextView != null) mMessageTextView.setText(message);
    }

    /**
     * Stores the handler and sets the label together; calling it again replaces both.
     */
    public void setNegativeButton(String buttonTitle, GNSRewardAlertDialogViewOnClickListener listener) {
        mNegativeButtonListener = listener;
        if (mNegativeButton != null) mNegativeButton.setText(buttonTitle);
    }

    public void setPositiveButton(String buttonTitle, GNSRewardAlertDialogViewOnClickListener listener) {
        mPositiveVideoButtonListener = listener;
        if (mPositiveButton != null) mPositiveButton.setText(buttonTitle);
    }

    public void setTitle(String title) {
        if (mTitleTextView != null) mTitleTextView.setText(title);
    }

    /**
     * Takes no arguments; which listener runs is the only signal of which button was pressed.
     */
    public interface GNSRewardAlertDialogViewOnClickListener {
        void onClick();
    }
}
