/*
 * Collects popup settings through chained setters, each storing one value and returning the
 * builder cast to T. The defaults give a full-width, content-high popup centered on screen, with a
 * 0.5 dim, dismissal by outside touches, and focus enabled. Width and height given in dp are
 * turned into pixels at once with the stored context, while anchor sizes and max sizes are kept as
 * given. PopupController reads the context, the duration, the cancelable flag and the popup back
 * through the getters.
 */
package app.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StyleRes;
import androidx.lifecycle.Lifecycle;

import app.popup.util.PopupUtils;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * T must be the concrete builder subclass; the setters' unchecked (T) casts are not checked at
 * runtime, so a wrong T shows up as a ClassCastException where the result is used.
 */
public abstract class PopupBuilder<T, Delegate extends PopupController<?, ?>> {
    private com.tapsdk.tapad.popup.core.d_2<Delegate> popup;


    private Context context;
    private Lifecycle lifecycle;

    @StyleRes
    private int enterStyle = 0;

    @StyleRes
    private int exitStyle = 0;

    /**
     * MATCH_PARENT and WRAP_CONTENT are negative layout constants, so they stay distinct from any
     * pixel size that setWidth or setHeight stores.
     */
    private int widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
    private int heightPx = ViewGroup.LayoutParams.WRAP_CONTENT;

    private View contentView;

    private int gravity = Gravity.CENTER;

    private float dimAmount = 0.5f;
    private boolean outsideDismiss = true;
    private boolean focusable = true;
    private float offsetX;
    private float offsetY;


    private PopupEventListener eventListener;

    private PopupListener listener;
    private PopupDismissListener dismissListener;
    private PopupClickListener clickListener;

    private View anchorView;

    /**
     * setAnchor replaces this field and margin together; both are public and stay null until set.
     */
    public Size size;

    public Margin margin;

    private int maxHeight;

    private int maxWidth;

    private View customView;

    /**
     * When true, PopupController.dismiss posts onDismiss without first checking that the context
     * is valid.
     */
    private boolean cancelable;

    private PopupStateListener stateListener;

    /**
     * PopupController.show schedules an automatic dismiss after this many milliseconds only when
     * the value is above zero; the default of 0 schedules none.
     */
    private long durationMillis;
    private AdInfo adInfo;


    /**
     * Leaves context null, and setWidth, setHeight and PopupController.show all read that null.
     */
    protected PopupBuilder() {

    }

    protected PopupBuilder(Context context) {
        this.context = context;
    }


    public long getDurationMillis() {
        return durationMillis;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public PopupEventListener getEventListener() {
        return eventListener;
    }

    public com.tapsdk.tapad.popup.core.d_2<Delegate> getPopup() {
        return popup;
    }

    public boolean isCancelable() {
        return cancelable;
    }


    public Context getContext() {
        return context;
    }

    public T setEnterStyle(@StyleRes int enterStyle) {
        this.enterStyle = enterStyle;
        return (T) this;
    }

    public T setExitStyle(@StyleRes int exitStyle) {
        this.exitStyle = exitStyle;
        return (T) this;
    }

    public T setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return (T) this;
    }

    /**
     * w and h are stored as given, without the dp conversion that setWidth applies, and the
     * offsets fill the first and last margin slots. For example, setAnchor(v, 100, 50, 8, 12)
     * gives Size(100, 50) and Margin(8, 0, 0, 12). The float offsetX and offsetY fields are left
     * untouched.
     */
    public T setAnchor(View anchorView, int w, int h, int offsetX, int offsetY) {
        this.anchorView = anchorView;
        this.size = new Size(w, h);
        this.margin = new Margin(offsetX, 0, 0, offsetY);
        return (T) this;
    }

    public T setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
        return (T) this;
    }

    public T setClickListener(PopupClickListener clickListener) {
        this.clickListener = clickListener;
        return (T) this;
    }

    public T setEventListener(PopupEventListener eventListener) {
        this.eventListener = eventListener;
        return (T) this;
    }

    public T setStateListener(PopupStateListener stateListener) {
        this.stateListener = stateListener;
        return (T) this;
    }

    public T setListener(PopupListener listener) {
        this.listener = listener;
        return (T) this;
    }

    public T setDismissListener(PopupDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return (T) this;
    }

    /**
     * The value is converted from dp to pixels using the context from construction.
     */
    public T setWidth(int dp) {
        // On a builder made without a context, this passes null to the conversion.
        this.widthPx = PopupUtils.dpToPx(context, dp);
        return (T) this;
    }

    public T setHeight(int dp) {
        this.heightPx = PopupUtils.dpToPx(context, dp);
        return (T) this;
    }

    public T setGravity(int gravity) {
        this.gravity = gravity;
        return (T) this;
    }

    public T setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return (T) this;
    }

    public T setOutsideDismiss(boolean outsideDismiss) {
        this.outsideDismiss = outsideDismiss;
        return (T) this;
    }

    public T setFocusable(boolean focusable) {
        this.focusable = focusable;
        return (T) this;
    }

    public T setCustomView(View customView) {
        this.customView = customView;
        return (T) this;
    }

    public T setContentView(View contentView) {
        this.contentView = contentView;
        return (T) this;
    }

    public T setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        return (T) this;
    }

    public T setOffsetY(float offsetY) {
        this.offsetY = offsetY;
        return (T) this;
    }


    /**
     * Stored as given, with no dp conversion, unlike setHeight.
     */
    public T setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return (T) this;
    }

    public T setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return (T) this;
    }


}
