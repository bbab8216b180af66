/*
 * Builds a dialog from values stored in its arguments Bundle. The setters write keys named after
 * Args. onCreateView inflates the root layout, which is dialog_base unless ROOT_RESOURCE is set;
 * initRootView fills the title, message and icons, and initContent inflates the optional content
 * layout into dialog_content. Subclasses wire their buttons through the init*Button helpers. show
 * adds the fragment with its class name as tag, which is how getExistingDialog finds it again. The
 * dismiss listener is a plain field and is not stored in the arguments.
 */
package com.ixrivik.android.fragment.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.ixrivik.android.R;
import com.ixrivik.android.util.SoftKeyboard;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.java.KoinJavaComponent;

/**
 * Base of the app's dialogs: a title (with optional icon and close icon), a message, an optional
 * content layout and up to three buttons that dismiss the dialog after their listener has run.
 * Everything set here lives in the arguments, which a later setArguments call merges into rather
 * than replaces.
 */
public class BaseDialogFragment extends DialogFragment implements KoinComponent {

    /**
     * Each constant's name() is used as the Bundle key, so renaming a constant orphans any value
     * stored under the old name.
     */
    public enum Args {
        TITLE,
        MESSAGE,
        CONTENT_RESOURCE,
        ROOT_RESOURCE,
        TITLE_ICON_RESOURCE,
        TITLE_HAS_CLOSE_ICON,
        IGNORE_IN_BACKGROUND
    }

    /**
     * Unlike the other settings, this is held only in memory. A fragment restored from saved state
     * has no dismiss listener until one is set again.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Java classes cannot use Kotlin's default interface method, so getKoin delegates to the
     * generated DefaultImpls.
     */
    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    /**
     * Creates an empty Bundle on first use through super.setArguments, which bypasses the merging
     * override, so every getter and setter has a Bundle to work on. Because it returns the live
     * Bundle, puts go straight into the arguments.
     */
    public Bundle getArgumentsForDialog() {
        if (getArguments() == null) {
            super.setArguments(new Bundle());
        }
        return getArguments();
    }

    /**
     * Existing keys are kept, keys in args win on a conflict, and a null args leaves everything as
     * it is. For example, with TITLE "A" set, passing MESSAGE "B" keeps both values, while passing
     * TITLE "C" changes the title to "C". The merged Bundle is a new object, so a Bundle obtained
     * earlier from getArgumentsForDialog no longer affects the dialog.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        Bundle merged = new Bundle();
        if (getArguments() != null) {
            merged.putAll(getArguments());
        }
        if (args != null) {
            merged.putAll(args);
        }
        super.setArguments(merged);
    }

    public String getTitle() {
        return getArgumentsForDialog().getString(Args.TITLE.name());
    }

    public void setTitle(String title) {
        getArgumentsForDialog().putString(Args.TITLE.name(), title);
    }

    public String getMessage() {
        return getArgumentsForDialog().getString(Args.MESSAGE.name());
    }

    public void setMessage(String message) {
        getArgumentsForDialog().putString(Args.MESSAGE.name(), message);
    }

    /**
     * Returns 0 when no content layout was set, which initContent treats as having no content.
     */
    public int getContentResource() {
        return getArgumentsForDialog().getInt(Args.CONTENT_RESOURCE.name());
    }

    public void setContentResource(@LayoutRes int contentResource) {
        getArgumentsForDialog().putInt(Args.CONTENT_RESOURCE.name(), contentResource);
    }

    /**
     * Replaces the whole root layout; title, message and buttons are then only filled where the
     * given layout has their views.
     */
    public void setRootResource(@LayoutRes int rootResource) {
        getArgumentsForDialog().putInt(Args.ROOT_RESOURCE.name(), rootResource);
    }

    public void setTitleIconResource(@DrawableRes int titleIconResource) {
        getArgumentsForDialog().putInt(Args.TITLE_ICON_RESOURCE.name(), titleIconResource);
    }

    public void setTitleHasCloseIcon(boolean titleHasCloseIcon) {
        getArgumentsForDialog().putBoolean(Args.TITLE_HAS_CLOSE_ICON.name(), titleHasCloseIcon);
    }

    /**
     * When true, show does nothing while the activity is not in the foreground.
     */
    public void shouldIgnoreInBackground(boolean ignoreInBackground) {
        getArgumentsForDialog().putBoolean(Args.IGNORE_IN_BACKGROUND.name(), ignoreInBackground);
    }

    public BaseDialogFragment setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    protected SoftKeyboard getSoftKeyboard() {
        return KoinJavaComponent.get(SoftKeyboard.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the platform dialog title, because the layout draws its own
        // dialog_title view.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing dialog_base as the fallback means only an explicit setRootResource call changes
        // the layout.
        int rootResource = getArgumentsForDialog().getInt(Args.ROOT_RESOURCE.name(), R.layout.dialog_base);
        // The root must be a ViewGroup; the cast fails for a layout whose root is a single view.
        ViewGroup rootView = initRootView((ViewGroup) inflater.inflate(rootResource, container, false));
        ViewGroup content = rootView.findViewById(R.id.dialog_content);
        if (content != null) {
            initContent(content);
        }
        return rootView;
    }

    /**
     * Fills the title and message views of the root; subclasses add their buttons here.
     */
    public ViewGroup initRootView(ViewGroup view) {
        TextView titleView = view.findViewById(R.id.dialog_title);
        if (titleView != null) {
            // The title is set even when it is null, which leaves the title view empty.
            titleView.setText(getTitle());
        }
        TextView messageView = view.findViewById(R.id.dialog_message);
        String message = getMessage();
        // The message view keeps its layout visibility unless there is a non-empty message; an
        // empty string counts as no message.
        if (messageView != null && message != null && !message.isEmpty()) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        int titleIcon = getArgumentsForDialog().getInt(Args.TITLE_ICON_RESOURCE.name());
        ImageView titleIconView = view.findViewById(R.id.dialog_title_icon);
        // 0 means no icon, because getInt returns 0 for a missing key.
        if (titleIconView != null && titleIcon != 0) {
            titleIconView.setImageResource(titleIcon);
            titleIconView.setVisibility(View.VISIBLE);
        }
        ImageView closeIcon = view.findViewById(R.id.dialog_title_close_icon);
        if (closeIcon != null && getArgumentsForDialog().getBoolean(Args.TITLE_HAS_CLOSE_ICON.name())) {
            closeIcon.setVisibility(View.VISIBLE);
            // The close icon dismisses through the same guard that the buttons use.
            closeIcon.setOnClickListener(v -> dismissIfAdded());
        }
        return view;
    }

    /**
     * Inflates the content resource, if one was set, into the content container and returns the
     * container.
     */
    public ViewGroup initContent(ViewGroup view) {
        int contentResource = getContentResource();
        if (contentResource != 0) {
            LayoutInflater.from(view.getContext()).inflate(contentResource, view, true);
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * The default overloads route down through initPositiveButton and initNegativeButton, so OK
     * always maps to dialog_button_positive and Cancel to dialog_button_negative.
     */
    protected void initOkButton(ViewGroup view, View.OnClickListener listener) {
        initOkButton(view, getString(R.string.ok), listener);
    }

    protected void initOkButton(ViewGroup view, String text, View.OnClickListener listener) {
        initPositiveButton(view, text, listener);
    }

    protected void initCancelButton(ViewGroup view) {
        // With a null listener the button still works; it only dismisses the dialog.
        initCancelButton(view, null);
    }

    protected void initCancelButton(ViewGroup view, @Nullable View.OnClickListener listener) {
        initCancelButton(view, getString(R.string.cancel), listener);
    }

    protected void initCancelButton(ViewGroup view, String text, @Nullable View.OnClickListener listener) {
        initNegativeButton(view, text, listener);
    }

    protected void initPositiveButton(ViewGroup view, String text, @Nullable View.OnClickListener listener) {
        initButton(view, R.id.dialog_button_positive, text, listener);
    }

    protected void initNegativeButton(ViewGroup view, String text, @Nullable View.OnClickListener listener) {
        initButton(view, R.id.dialog_button_negative, text, listener);
    }

    protected void initNeutralButton(ViewGroup view, String text, @Nullable View.OnClickListener listener) {
        initButton(view, R.id.dialog_button_neutral, text, listener);
    }

    private void initButton(ViewGroup view, int buttonId, String text, @Nullable View.OnClickListener listener) {
        TextView button = view.findViewById(buttonId);
        // A layout without this button id simply does not show the button.
        if (button == null) {
            return;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            dismissIfAdded();
        });
    }

    private void dismissIfAdded() {
        // Dismissal is skipped when the fragment is not attached or after state has been saved,
        // because dismissNow would throw then. A tap in that window leaves the dialog open.
        if (isAdded() && !isStateSaved()) {
            dismissNow();
        }
    }

    /**
     * This is not an override, so the host must call it to dismiss through the same guard.
     */
    public void onBackPressed() {
        dismissIfAdded();
    }

    /**
     * Has an effect only once the Dialog exists; calling it before onCreateDialog has run does
     * nothing.
     */
    public void adjustDialogWithRespectToSoftKeyboard() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void show(@Nullable FragmentActivity activity) {
        // A null, finishing or destroyed activity makes show return quietly instead of failing in
        // the transaction.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // With IGNORE_IN_BACKGROUND set, only a RESUMED activity shows the dialog; otherwise the
        // call is dropped, not deferred.
        if (getArgumentsForDialog().getBoolean(Args.IGNORE_IN_BACKGROUND.name())
                && !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        // commitAllowingStateLoss allows adding the dialog after onSaveInstanceState, but that add
        // may be lost if the activity is later restored.
        activity.getSupportFragmentManager().beginTransaction().add(this, getClass().getName()).commitAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Nullable
    public static DialogFragment getExistingDialog(FragmentActivity activity, Class<?> dialogClass) {
        // Finds only a dialog added under its class name as tag. Anything added with another tag
        // is not found, and a fragment under that tag that is not a DialogFragment yields null.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(dialogClass.getName());
        return fragment instanceof DialogFragment ? (DialogFragment) fragment : null;
    }
}
