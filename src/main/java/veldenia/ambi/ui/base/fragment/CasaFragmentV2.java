/*
 * Builds a screen's view with an optional primary toolbar and help icon. When the arguments carry
 * a PopupData under "CasaFragment.ARG_POPUP", it wraps that view in a full-screen frame as a
 * sized, anchored popup with a pointing arrow. createView shapes the layout from getLayoutId,
 * getToolbarConfig and getHelpDialog, and onViewCreated then fills the bound toolbar and sets the
 * help icon's visibility. The help icon opens its dialog through showPopup, which adds it under
 * the tag "popup", and a click on the popup frame pops that same back-stack entry.
 */
package veldenia.ambi.ui.base.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;

import butterknife.BindBool;
import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import veldenia.ambi.core.view.popup.PopupData;
import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;
import veldenia.ambi.ui.help.view.HelpDialogFragment;
import veldenia.sylvania.R;

import com.google.common.math.IntMath;

import shared.app.core.view.layout.PositionUtils;
import shared.app.core.view.layout.ToolbarView;
import shared.app.core.view.layout.ViewTouchListeners;
import shared.app.core.view.menu.ToolbarMenuItem;
import app.ui.base.fragment.BaseFragment;
import shared.app.ui.toolbar.ToolbarConfig;
import app.util.UiUtils;

import java.math.RoundingMode;
import java.util.List;

/**
 * Both hooks below are called in createView and again in onViewCreated, so an override should give
 * the same null or non-null answer each time: the first call decides whether the layout has a
 * toolbar and help, and the second fills them in.
 */
public abstract class CasaFragmentV2<T extends ViewModel> extends BaseFragment<T> {

    @BindView(R.id.toolbarPrimary)
    public PrimaryToolbar primaryToolbar;

    @BindView(R.id.toolbarSecondary)
    public SecondaryToolbar secondaryToolbar;

    @BindView(R.id.helpIcon)
    public ImageView help;

    /**
     * Set in onViewCreated from getHelpDialog; while it is null, onHelpClicked does nothing.
     */
    public HelpDialogFragment helpDialog;

    @BindBool(R.bool.is_tablet)
    public boolean isTablet;

    public abstract int getLayoutId();

    /**
     * Returning null builds the layout without a toolbar and skips the toolbar setup in
     * onViewCreated.
     */
    public ToolbarConfig getToolbarConfig() {
        return null;
    }

    /**
     * Returning null builds the layout without help and hides the help icon.
     */
    public HelpDialogFragment getHelpDialog() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ToolbarConfig toolbarConfig = getToolbarConfig();

        // A hidden primary toolbar keeps its layout defaults even when a config exists.
        if ((toolbarConfig != null) && (primaryToolbar.getVisibility() == View.VISIBLE)) {
            primaryToolbar.setToolbarBackground(toolbarConfig.background);
            primaryToolbar.setToolbarTitle(toolbarConfig.title);

            PrimaryToolbar primaryToolbar = this.primaryToolbar;
            List<ToolbarMenuItem> leftItems = toolbarConfig.leftItems;
            List<ToolbarMenuItem> rightItems = toolbarConfig.rightItems;
            PrimaryToolbar.setMenuItems(primaryToolbar.toolbarLeftMenu, leftItems);
            PrimaryToolbar.setMenuItems(primaryToolbar.toolbarRightMenu, rightItems);

            // The listener is set only when the config holds one; otherwise any listener already
            // on the toolbar stays.
            if (com.google.common.base.Optional.fromNullable(toolbarConfig.clickListener).isPresent()) {
                primaryToolbar.setOnItemClickListener(com.google.common.base.Optional.fromNullable(toolbarConfig.clickListener).get());
            }
        }

        helpDialog = getHelpDialog();
        // The help icon is shown only when a help dialog exists.
        help.setVisibility(helpDialog != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup parent) {
        ToolbarView.Builder toolbarBuilder = new ToolbarView.Builder(getLayoutId());
        // A toolbar is built only with a config and help only with a dialog, and the secondary
        // toolbar is always left out.
        toolbarBuilder.hasToolbar = getToolbarConfig() != null;
        toolbarBuilder.hasSecondaryToolbar = false;
        toolbarBuilder.hasHelp = getHelpDialog() != null;
        toolbarBuilder.helpIconColor = R.color.helpicon;
        ToolbarView fragmentView = new ToolbarView(toolbarBuilder);

        View popupView;
        Bundle bundle = getArguments();
        // Without arguments or without a PopupData, the plain toolbar view is returned as is.
        PopupData popupData = bundle != null ? bundle.getParcelable("CasaFragment.ARG_POPUP") : null;
        if (popupData != null) {
            Context context = layoutInflater.getContext();
            // This frame fills the parent and carries the id the binding class uses to attach
            // onPopupClicked.
            FrameLayout popupView1 = new FrameLayout(context);
            popupView1.setId(R.id.popup_window);
            popupView1.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int popupWidthDp = popupData.width;
            int popupHeightDp = popupData.height;
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The size arrives in dp and is capped at the screen size in pixels, so a popup larger
            // than the display shrinks to fit it.
            int resizedPopupWidth = UiUtils.dpToPx(context, popupWidthDp);
            int resizedPopupHeight = UiUtils.dpToPx(context, popupHeightDp);
            int maxWidth = displayMetrics.widthPixels;
            if (resizedPopupWidth > maxWidth) {
                resizedPopupWidth = maxWidth;
            }

            int maxHeight = displayMetrics.heightPixels;
            if (resizedPopupHeight > maxHeight) {
                resizedPopupHeight = maxHeight;
            }

            Context context1 = layoutInflater.getContext();
            int anchorX = popupData.anchorX;
            int anchorY = popupData.anchorY;
            DisplayMetrics metrics = context1.getResources().getDisplayMetrics();
            // 30 dp serves both as the gap needed beside the popup and as the arrow size.
            int margin = UiUtils.dpToPx(context1, 30.0F);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int topSpace = anchorY;
            int leftSpace = anchorX;
            int rightSpace = screenWidth - anchorX;
            int bottomSpace = screenHeight - anchorY;
            // 1 = above, 2 = below, 3 = left, 4 = right of the anchor, 5 = no side fits (centered)
            int fits;
            // Sides are tried in the order below, right, above, left, and the first with room for
            // the popup plus the margin wins. Example: a 1080x1920 screen, anchor (500, 1500),
            // popup 600x400 and a 90 px margin give bottom 420 < 490 and right 580 < 690, but top
            // 1500 >= 490, so fits = 1.
            if (bottomSpace >= resizedPopupHeight + margin) {
                fits = 2;
            } else if (rightSpace >= resizedPopupWidth + margin) {
                fits = 4;
            } else if (topSpace >= resizedPopupHeight + margin) {
                fits = 1;
            } else if (leftSpace >= resizedPopupWidth + margin) {
                fits = 3;
            } else {
                fits = 5;
            }

            // A centered popup has no anchor side, so it gets no arrow.
            if (fits != 5) {
                Context ctx = layoutInflater.getContext();
                int arrowSize = UiUtils.dpToPx(ctx, 30.0F);
                // The popover_arrow drawable must be a BitmapDrawable for this cast to succeed.
                Bitmap bmp = ((BitmapDrawable) UiUtils.getDrawable(ctx, R.drawable.popover_arrow)).getBitmap();
                anchorX = popupData.anchorX;
                anchorY = popupData.anchorY;
                // Half the arrow, rounded up, centers it on the anchor along its side; 90 px gives
                // 45.
                int arrowSizeHalf = IntMath.divide(arrowSize, 2, RoundingMode.CEILING);
                Point anchorPoint = new Point();

                // The arrow box sits between anchor and popup, touching the anchor with its bottom
                // edge when above, its top edge when below, its right edge when left and its left
                // edge when right. In the example, above with a 90 px arrow, it starts at (455,
                // 1410).
                int sideOfTheScreen = fits - 1;
                if (sideOfTheScreen != 0) {
                    if (sideOfTheScreen != 1) {
                        if (sideOfTheScreen != 2) {
                            if (sideOfTheScreen == 3) {
                                anchorPoint.x = anchorX;
                                anchorPoint.y = anchorY - arrowSizeHalf;
                            }
                        } else {
                            anchorPoint.x = anchorX - arrowSize;
                            anchorPoint.y = anchorY - arrowSizeHalf;
                        }
                    } else {
                        anchorPoint.x = anchorX - arrowSizeHalf;
                        anchorPoint.y = anchorY;
                    }
                } else {
                    anchorPoint.x = anchorX - arrowSizeHalf;
                    anchorPoint.y = anchorY - arrowSize;
                }

                // Position comes only from top and left margins in the full-screen frame, so the
                // anchor is used directly as pixel coordinates within that frame.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(arrowSize, arrowSize);
                params.setMargins(anchorPoint.x, anchorPoint.y, 0, 0);
                Matrix matrix = new Matrix();
                // The arrow drawable points up, as in Popover: above 180, below 0, left 90, right
                // 270 degrees.
                matrix.postRotate(fits == 1 ? 180 : fits == 2 ? 0 : fits == 3 ? 90 : 270);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                ImageView arrow = new ImageView(ctx);
                arrow.setLayoutParams(params);
                arrow.setImageBitmap(rotatedBitmap);
                popupView1.addView(arrow);
            }

            Context context2 = layoutInflater.getContext();
            int anchorX2 = popupData.anchorX;
            int anchorY2 = popupData.anchorY;
            DisplayMetrics metrics2 = context2.getResources().getDisplayMetrics();
            int arrowSize = UiUtils.dpToPx(context2, 30.0F);
            final int screenWidth2 = metrics2.widthPixels;
            final int screenHeight2 = metrics2.heightPixels;
            Point anchorPoint = new Point();

            // The popup starts one arrow length past the anchor on the chosen side, and
            // PositionUtils.clampPosition gives its start on the other axis from the anchor, the
            // popup size and the space right of or below the anchor. In the example, y = 1500 - 90
            // - 400 = 1010.
            final int sideOfTheScreen = fits - 1;

            final int rightSpaceAvailable = screenWidth2 - anchorX2;
            final int bottomSpaceAvailable = screenHeight2 - anchorY2;
            switch (sideOfTheScreen) {
                case 0:
                    anchorPoint.x = PositionUtils.clampPosition(anchorX2, resizedPopupWidth, anchorX2, rightSpaceAvailable);
                    anchorPoint.y = anchorY2 - arrowSize - resizedPopupHeight;
                    break;
                case 1:
                    anchorPoint.x = PositionUtils.clampPosition(anchorX2, resizedPopupWidth, anchorX2, rightSpaceAvailable);
                    anchorPoint.y = anchorY2 + arrowSize;
                    break;
                case 2:
                    anchorPoint.x = anchorX2 - arrowSize - resizedPopupWidth;
                    anchorPoint.y = PositionUtils.clampPosition(anchorY2, resizedPopupHeight, anchorY2, bottomSpaceAvailable);
                    break;
                case 3:
                    anchorPoint.x = anchorX2 + arrowSize;
                    anchorPoint.y = PositionUtils.clampPosition(anchorY2, resizedPopupHeight, anchorY2, bottomSpaceAvailable);
                    break;
                case 4:
                    // With no side free, the popup is centered using halves rounded up: 1080 and
                    // 600 wide give x = 540 - 300 = 240.
                    anchorPoint.x = IntMath.divide(screenWidth2, 2, RoundingMode.CEILING)
                            - IntMath.divide(resizedPopupWidth, 2, RoundingMode.CEILING);
                    anchorPoint.y = IntMath.divide(screenHeight2, 2, RoundingMode.CEILING)
                            - IntMath.divide(resizedPopupHeight, 2, RoundingMode.CEILING);

                    break;
            }

            // The container takes the capped size and holds the fragment's own toolbar view.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(resizedPopupWidth, resizedPopupHeight);
            params.setMargins(anchorPoint.x, anchorPoint.y, 0, 0);
            FrameLayout popupContainer = new FrameLayout(context2);
            popupContainer.setId(R.id.popup_container);
            popupContainer.setLayoutParams(params);
            popupContainer.addView(fragmentView.create(layoutInflater));
            // The container gets CONSUME_TOUCH, while a click on the surrounding popup_window
            // frame reaches onPopupClicked.
            popupContainer.setOnTouchListener(ViewTouchListeners.CONSUME_TOUCH);
            popupView1.addView(popupContainer);
            popupView = popupView1;
        } else {
            popupView = fragmentView.create(layoutInflater);
        }

        return popupView;
    }

    /**
     * Wired to the help icon by the binding class.
     */
    @OnClick
    public void onHelpClicked() {
        if (helpDialog != null) {
            showPopup(helpDialog);
        }
    }

    /**
     * The fragment must be a DialogFragment or the cast throws. Style 0 is
     * DialogFragment.STYLE_NORMAL with the full-screen dialog theme, existing arguments are kept
     * and only gain the dialog flag, and "popup" is used both as fragment tag and back-stack name,
     * which onPopupClicked relies on.
     */
    public void showPopup(Fragment fragment) {
        DialogFragment dialogFragment = (DialogFragment) fragment;
        dialogFragment.setStyle(0, R.style.Theme_Veldenia_Dialog_Fullscreen);
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putBoolean("BaseFragment.ARG_SHOW_AS_DIALOG", true);
        fragment.setArguments(args);
        FragmentManager fragmentManager = this.getParentFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        UiUtils.prepare(fragmentTransaction);
        fragmentTransaction.add(fragment, "popup");
        fragmentTransaction.addToBackStack("popup");
        fragmentTransaction.commit();
    }

    @OnClick
    @Optional
    public void onPopupClicked() {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the "popup" entry itself is
        // removed along with anything above it, at once rather than queued.
        getParentFragmentManager().popBackStackImmediate("popup", 1);
    }
}
