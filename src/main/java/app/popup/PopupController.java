/*
 * Runs a popup's show and dismiss steps from its builder config and leaves the actual work to four
 * subclass hooks. onPrepare and onShow run on showing, onDismiss runs on dismissing, and canShow
 * decides whether onShow runs at all.
 */
package app.popup;

import app.popup.util.PopupUtils;

public abstract class PopupController<Config extends PopupBuilder<Config, ?>, Popup> {

    private Config config;

    private com.tapsdk.tapad.popup.core.Popup<?> popup;

    protected PopupController(Config config) {
        this.config = config;
    }

    /**
     * When canShow is false, onShow is skipped with no retry, though a timed dismiss already
     * posted by show still runs.
     */
    private void showIfReady() {
        if (!canShow()) {
            return;
        }
        onShow();
    }

    public void setPopup(com.tapsdk.tapad.popup.core.Popup<?> popup) {
        this.popup = popup;
    }

    /**
     * Does nothing when the config's context is not valid. Otherwise it posts onPrepare, then
     * showIfReady, and a positive duration also posts a dismiss after that many milliseconds.
     */
    public void show() {
        if (!PopupUtils.isContextValid(getConfig().getContext())) {
            return;
        }
        PopupUtils.post(new Runnable() {
            @Override
            public void run() {
                onPrepare();
                showIfReady();
            }
        });
        // The timed dismiss does not depend on whether onShow ran; a duration of 3000 posts
        // dismiss 3000 milliseconds after show is called.
        long duration = config.getDurationMillis();
        if (duration <= 0) {
            return;
        }
        PopupUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, duration);
    }


    public void dismiss() {
        // With the cancelable flag or a popup set, onDismiss is posted without a context check,
        // and any exception from posting is printed rather than thrown; otherwise an invalid
        // context makes dismiss do nothing.
        if (getConfig().isCancelable() || getConfig().getPopup() != null) {
            try {
                PopupUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        onDismiss();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (!PopupUtils.isContextValid(getConfig().getContext())) {
                return;
            }
            PopupUtils.post(new Runnable() {
                @Override
                public void run() {
                    onDismiss();
                }
            });

        }


    }

    protected abstract void onShow();

    protected abstract void onDismiss();

    public abstract boolean canShow();

    protected abstract void onPrepare();


    public Config getConfig() {
        return config;
    }
}
