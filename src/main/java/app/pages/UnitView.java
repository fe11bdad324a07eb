/*
 * Binds one cell of a lighting grid (a single unit, a group, all units, nearby units or a whole
 * network) to a recycled row view and keeps that view in step with the model. bindCell resolves
 * the child views, uses needsRebind to decide whether a full rebuild is needed, then sets the
 * label, image, count badge, color dots and touch wiring. refreshView repaints levels, dots,
 * status text and alpha whenever domain callbacks call refresh. Touches pass from onTouch into a
 * GestureDetector that has this object as its listener, and it routes taps, double taps, scrolls
 * and long presses to onClick, onLongClick, the shared dimmer or a drag. Drops arrive through
 * onDrag and handleDrag, which regroup or reorder cells; the flags interactive, longPressArmed,
 * pendingTap and clickSuppressed are shared by these handlers and decide which gesture wins.
 */
package app.pages;

import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.DimmerView;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.core.bluetooth.Device;
import app.cloud.request.NetworkLinkRequest;
import app.cloud.request.ResultCode;
import app.bluetooth.device.AdvertisementFlag;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.control.AccessRole;
import app.control.Cell;
import app.control.CellType;
import app.control.ColorControl;
import app.control.ColorSource2;
import app.core.model.ControlParameter;
import app.control.FixtureControlType;
import app.control.FixtureInfo;
import app.control.Unit;
import app.control.Network2;
import app.control.BitmapSource2;
import app.control.Profile;
import app.control.ProtocolVersion;
import app.control.Scene;
import app.control.Site;
import app.control.TemperatureStatus;
import app.control.UnitList;
import app.control.ValueRef;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * One object serves as the touch, click, long-click and drag listener of its own root view and
 * also answers the CellView queries of the hosting grid, so every handler reads and writes the
 * same binding state set by bindCell.
 */
public class UnitView extends BaseControlView implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener,
      View.OnDragListener, CellView {

   public static final int initialFlag;

   public View verticalBar;
   public View verticalPin;
   public TextView activationText;
   public LinearLayout activationHolder;
   public ImageView automationIcon;
   public ProgressBar activityBar;
   public ImageButton deleteButton;
   public GestureDetector gestureDetector;
   /**
    * True for every cell type except a single unit; it picks the aggregate or single-unit branch
    * in refreshView, onClick, onScroll, onLongClick and applyViewMode.
    */
   public boolean isAggregate;
   /**
    * Units covered by the cell, a one-element list for a unit cell. bindCell compares it with the
    * previous list to detect changes, and onUnitStateChanged uses contains on it to decide whether
    * an aggregate must refresh.
    */
   public List<Unit> unitList;
   /**
    * Filled only for group cells in SelectMultiple mode with a scene: the group's child units that
    * the scene contains. A change from the previous contents forces a rebind.
    */
   public List<Unit> selectedUnits;
   public DimmerView dimmerView;
   public Scene scene;
   /**
    * Set when a drop lands on this view; on drag end it decides whether the result is dispatched
    * and the grid tag cleared.
    */
   public boolean dragging;
   public TextView nearCountText;
   public GridView groupGrid;
   /**
    * Last text written into the count badge, kept so the same text is not set twice; refreshView
    * also reads whether it is empty to decide whether a root cell shows its level.
    */
   public String lastCountText;
   /**
    * Raised by any structural change found during bindCell, including findCachedView having to
    * look a view up again. While it stays false and every bind input is unchanged, bindCell only
    * refreshes the buttons.
    */
   public boolean needsRebind;
   public ViewGroup groupCell;
   public ViewGroup unitCell;
   /**
    * Page that shows this group's children. openGroupGrid drops it when it is closing or was
    * opened in another view mode, and clearGrid resets it.
    */
   public FullScreenPage openGroupPage;
   /**
    * Items copied into the group grid's adapter during a full bind, then set back to null, so each
    * list is installed only once.
    */
   public List<UnitView> childViews;
   public ObjectAnimator levelAnimator;
   public ObjectAnimator pinAnimator;
   /**
    * Set by onDoubleTap so that a click arriving right after it is ignored; onClick clears it
    * again when it swallows that click.
    */
   public boolean clickSuppressed;
   /**
    * Set by onSingleTapUp and consumed by onSingleTapConfirmed, which then calls onClick; onClick
    * itself refuses to run while it is set, so the tap is handled only after the double-tap
    * timeout.
    */
   public boolean pendingTap;
   /**
    * Blocks onScroll. setScrollLocked can only set it while a long press is armed.
    */
   public boolean scrollLocked;
   /**
    * For unit cells, true when the host style does not accept the cell; such cells get no gesture
    * handling and are drawn at 0.07 alpha outside normal mode.
    */
   public boolean hideAutomation;
   /**
    * Units gathered by the last refreshing call of getSelectionTarget, reused when it is called
    * with refresh false during a dimmer drag.
    */
   public List<Unit> cachedSelection;
   public Unit unit;
   public Cell cell;
   public CellType cellType;
   public ViewGroup rootView;
   public DeviceListener selectionListener;
   public boolean selected;
   public ViewMode viewMode;
   /**
    * Gate for onScroll; refreshView and applyViewMode set it according to the unit's state and the
    * view mode.
    */
   public boolean active;
   /**
    * False while the dimmer slider or a drag owns the gesture; refresh and onClick do nothing
    * until it is true again.
    */
   public boolean interactive;
   /**
    * Armed on ACTION_DOWN and cleared by taps, scrolls, finger up and cancel. onLongClick and
    * onLongPress act only while it is set, and refresh skips repainting while it is set.
    */
   public boolean longPressArmed;
   public ImageView unitImage;
   public TextView labelText;
   public ProgressBar levelBar;
   public LinearLayout dotsContainer;
   public View verticalContainer;
   /**
    * Cleared elsewhere to stop openGroupGrid from opening a group page.
    */
   public boolean showCells = true;
   /**
    * Set on each ACTION_DOWN to whether the group page is open; onScroll then hands exactly one
    * scroll to the default handling before it clears the flag.
    */
   public boolean allowScroll = true;
   public final Casa app;
   public GridView cellGrid;
   public FullScreenPage gridPage;
   /**
    * One UnitList reused for every selection: getSelectionTarget swaps its units list and returns
    * this same object.
    */
   public final UnitList selectionSet;
   public final GridStyle host;
   /**
    * Set when the automation icon or, with a grid page, the delete button is shown; bindCell
    * resets it.
    */
   public boolean iconShown;
   /**
    * Parents of the automation icon and the delete button, collected without duplicates by
    * setIconVisibility and the delete button helpers; emptied on every bind.
    */
   public final List<ViewGroup> reparentedGroups;

   static {
      initialFlag = 0;
   }

   /**
    * Stores only the collaborators; no view is attached until bindCell is called with a root group
    * and a cell.
    */
   public UnitView(GridView gridView, FullScreenPage gridPage, Casa app, GridStyle host) {
      this.app = app;
      this.cellGrid = gridView;
      this.gridPage = gridPage;
      this.selectionSet = new UnitList();
      this.host = host;
      this.iconShown = false;
      this.reparentedGroups = new ArrayList<>();
   }

   @Override
   public void onNetworkUpdated(Network2 network) {
      // Only network root cells react, because only their image comes from the network and so must
      // be reloaded.
      if( this.rootView != null ) {
         Cell cell = this.cell;
         if( cell != null && cell.network == network && this.cellType == CellType.CellTypeRoot ) {
            this.updateImage();
         }
      }
   }

   public void bindCell(Cell cell, ViewGroup rootGroup, ViewMode viewMode, Scene scene, boolean selected, DeviceListener listener) {
      // Moving this object to a different root view clears the old view's tag so it no longer
      // points here, and forces a full rebind of the new one.
      ViewGroup previousRoot = this.rootView;
      if( previousRoot != null && previousRoot != rootGroup ) {
         previousRoot.setTag(null);
         this.needsRebind = true;
      }

      // With a null group or cell the call does nothing, leaving any earlier binding in place.
      if( rootGroup != null && cell != null ) {
         rootGroup.setTag(this);
         this.rootView = rootGroup;
         this.iconShown = false;
         this.reparentedGroups.clear();
         // A change of view mode alone is enough to require a full rebind.
         this.needsRebind = this.needsRebind || viewMode != this.viewMode;
         this.active = false;
         this.interactive = true;
         this.longPressArmed = false;
         this.cellType = cell.type;
         Unit unit1;
         if( this.cellType == CellType.CellTypeUnit ) {
            unit1 = cell.unit;
         } else {
            unit1 = null;
         }

         this.unit = unit1;
         this.isAggregate = this.cellType != CellType.CellTypeUnit;
         List<Unit> units = this.unitList;
         // Aggregate sources: groups use their child units, all-units cells with a scene use the
         // scene's units, and every other aggregate (all units without a scene, nearby, root) uses
         // the network's display units.
         if( this.isAggregate ) {
            if( this.cellType == CellType.CellTypeGroup ) {
               this.unitList = cell.getChildUnits();
            } else if( scene != null && this.cellType == CellType.CellTypeAllUnits ) {
               this.unitList = scene.getUnits();
            } else {
               this.unitList = cell.network.getDisplayUnits();
            }
         } else {
            // A unit cell without a unit stops here, after the root view and its tag were already
            // taken over.
            if( this.unit == null ) {
               return;
            }

            ArrayList<Unit> single = new ArrayList<>();
            this.unitList = single;
            single.add(this.unit);
            this.hideAutomation = this.host != null && !this.host.accept(cell);
         }

         // In single-select mode a group that holds the page's selected unit, or its focused item,
         // must rebuild so its inner grid shows that unit. The focused item is consumed here, so
         // only the first group found holding it rebinds for it.
         if( !this.needsRebind && this.cellType == CellType.CellTypeGroup && viewMode == ViewMode.UnitViewModeSelectSingle ) {
            if( selected && cell.findChild(this.gridPage.selectedUnit) != null ) {
               this.needsRebind = true;
            }

            if( !this.needsRebind && cell.findChild(this.gridPage.focusedItem) != null ) {
               this.gridPage.focusedItem = null;
               this.needsRebind = true;
            }
         }

         // Collects the group's child units that the scene contains and compares them with the
         // previous collection; any difference forces a rebind.
         if( this.cellType == CellType.CellTypeGroup && viewMode == ViewMode.UnitViewModeSelectMultiple && scene != null ) {
            ArrayList<Unit> sceneUnits = new ArrayList<>();
            CellType type = cell.type;
            if( type == CellType.CellTypeUnit ) {
               if( scene.containsUnit(cell.unit) ) {
                  sceneUnits.add(cell.unit);
               }
            } else if( type == CellType.CellTypeGroup ) {
               for (Unit item : (ArrayList<Unit>) cell.getChildUnits()) {
                  if( scene.containsUnit(item) ) {
                     sceneUnits.add(item);
                  }
               }
            }

            if( !this.needsRebind && !sameUnitList(this.selectedUnits, sceneUnits) ) {
               this.needsRebind = true;
            }

            this.selectedUnits = sceneUnits;
         }

         // The old unit list is compared by reference and order; see sameUnitList.
         if( !this.needsRebind && !sameUnitList(units, this.unitList) ) {
            this.needsRebind = true;
         }

         // Each lookup reuses the cached view if it is still a direct child of the given group,
         // otherwise it searches by id and raises needsRebind. The unit cell is looked up inside
         // the root's second child, so the root must have at least two children.
         this.groupCell = (ViewGroup)this.findCachedView(rootGroup, R.id.group_cell, this.groupCell);
         this.unitCell = (ViewGroup)this.findCachedView((ViewGroup)rootGroup.getChildAt(1), R.id.unit_cell, this.unitCell);
         this.unitImage = (ImageView)this.findCachedView(this.unitCell, R.id.unit_image, this.unitImage);
         // Without a grid page the unit image becomes a circle: once it has a height, the corner
         // radius is set to half of it (height 96 px gives radius 48) and the listener removes
         // itself so this runs once.
         if( this.gridPage == null && this.unitImage instanceof RoundedImageView ) {
            this.unitImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
               @Override
               public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                  if( view == UnitView.this.unitImage && UnitView.this.unitImage.getHeight() > 0 ) {
                     UnitView.this.unitImage.removeOnLayoutChangeListener(this);
                     ((RoundedImageView)UnitView.this.unitImage).setCornerRadius(UnitView.this.unitImage.getHeight() / 2.0F);
                  }

               }
            });
         }

         this.labelText = (TextView)this.findCachedView(rootGroup, R.id.unit_label, this.labelText);
         this.nearCountText = (TextView)this.findCachedView(this.unitCell, R.id.nearCount, this.nearCountText);
         this.levelBar = (ProgressBar)this.findCachedView(rootGroup, R.id.unit_level, this.levelBar);
         // Recreated on each bind so that it targets the current level bar's progress property;
         // setLevelAndPosition replaces its end value before each start.
         this.levelAnimator = ObjectAnimator.ofObject(this.levelBar, "progress", new IntEvaluator(), Integer.valueOf(0), Integer.valueOf(100));
         this.dotsContainer = (LinearLayout)this.findCachedView(rootGroup, R.id.unit_dots, this.dotsContainer);
         this.activationHolder = (LinearLayout)this.findCachedView(this.unitCell, R.id.unit_activation_holder, this.activationHolder);
         this.activationText = (TextView)this.findCachedView(this.activationHolder, R.id.unit_activation, this.activationText);
         this.automationIcon = (ImageView)this.findCachedView(this.unitCell, R.id.unit_automation, this.automationIcon);
         this.activityBar = (ProgressBar)this.findCachedView(this.unitCell, R.id.unit_activity, this.activityBar);
         ViewGroup vg;
         int deleteId;
         if( this.cellType == CellType.CellTypeGroup ) {
            vg = this.groupCell;
            deleteId = R.id.group_delete;
         } else {
            vg = this.unitCell;
            deleteId = R.id.unit_delete;
         }

         this.deleteButton = (ImageButton)this.findCachedView(vg, deleteId, this.deleteButton);
         this.verticalContainer = this.findCachedView((ViewGroup)this.rootView.getChildAt(1), R.id.vertical_container, this.verticalContainer);
         this.verticalBar = this.findCachedView((ViewGroup)this.verticalContainer, R.id.vertical_bar, this.verticalBar);
         this.verticalPin = this.findCachedView((ViewGroup)this.verticalContainer, R.id.vertical_pin, this.verticalPin);
         // Animates the vertical pin's Y coordinate; setLevelAndPosition supplies the target
         // value.
         this.pinAnimator = ObjectAnimator.ofObject(this.verticalPin, "Y", new FloatEvaluator(), Integer.valueOf(0));
         // Fast path: same cell, root, mode, scene, selection and listener, no rebind needed, and
         // for groups an unchanged label. Only the buttons are refreshed, and in single-select
         // mode the inner grid is invalidated so its selection marks redraw.
         if( cell == this.cell && rootGroup == this.rootView && viewMode == this.viewMode && scene == this.scene && selected == this.selected && listener == this.selectionListener && !this.needsRebind
               && (this.cellType != CellType.CellTypeGroup || this.labelText.getText().toString().equals(cell.label)) ) {
            // Nothing changed: only refresh the buttons and the group grid
            if( this.rootView != null ) {
               this.updateButtons();
               GridView grid = this.groupGrid;
               if( grid != null && this.viewMode == ViewMode.UnitViewModeSelectSingle && (BaseAdapter)grid.getAdapter() != null ) {
                  this.groupGrid.invalidateViews();
               }
            }

            return;
         }

         // From here on the new inputs become the binding, and all later steps read these fields
         // instead of the parameters.
         this.pendingTap = false;
         this.cell = cell;
         this.viewMode = viewMode;
         this.scene = scene;
         this.selected = selected;
         this.selectionListener = listener;
         if( this.rootView != null ) {
            // unbind removes this object from the domain's listeners and detaches the grid items;
            // dispatchUnitEvent then registers it again for the objects of the new cell. Keep this
            // order so the new registration is not removed.
            this.unbind();
            this.dispatchUnitEvent();
            if( this.cellType == CellType.CellTypeGroup ) {
               if( this.app.domain.hasFeature(Profile.Vendor.SkyLux) ) {
                  // The background is mutated before its radius changes so other views that share
                  // the same drawable keep their corners; the radius is 11 dp, so 22 px at density
                  // 2.
                  GradientDrawable handler = (GradientDrawable)this.groupCell.getBackground().mutate();
                  handler.setCornerRadius(this.app.getResources().getDisplayMetrics().density * 11.0F);
                  this.groupCell.setBackground(handler);
               }

               this.unitCell.setVisibility(View.GONE);
               this.groupCell.setVisibility(View.VISIBLE);
               vg = (ViewGroup)this.groupCell.getChildAt(0);
               GridView scene1 = (GridView)this.findCachedView(vg, R.id.group_grid, this.groupGrid);
               // On phones, or inside a popover, only legacy vendors that are not minimal get a
               // fixed 98 dp square. On tablets the square is 130 dp for those vendors and 118 dp
               // otherwise (236 px at density 2), with 22 dp columns and 22 by 14 dp padding on
               // the inner grid.
               if( !this.app.ui.activity.isTablet() || this.gridPage != null && this.gridPage.parentPopover != null ) {
                  if( this.app.ui.hasLegacyVendor() && !this.app.ui.isMinimalVendor() ) {
                     int cellSize = Math.round(this.app.getResources().getDisplayMetrics().density * 98.0F);
                     vg.setLayoutParams(new RelativeLayout.LayoutParams(cellSize, cellSize));
                  }
               } else {
                  int cellSize = Math.round(this.app.getResources().getDisplayMetrics().density
                        * (this.app.ui.hasLegacyVendor() && !this.app.ui.isMinimalVendor() ? 130 : 118));
                  vg.setLayoutParams(new RelativeLayout.LayoutParams(cellSize, cellSize));
                  scene1.setColumnWidth(Math.round(this.app.getResources().getDisplayMetrics().density * 22.0F));
                  int horizontalPadding = Math.round(this.app.getResources().getDisplayMetrics().density * 22.0F);
                  int verticalPadding = Math.round(this.app.getResources().getDisplayMetrics().density * 14.0F);
                  scene1.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
               }

               // The existing adapter is kept when the same GridView comes back; on rebind its
               // items are replaced with childViews. Otherwise the previous grid is released and a
               // new adapter is installed with a transparent selector, so pressed items show no
               // highlight.
               if( this.groupGrid != null && this.groupGrid == scene1 && this.groupGrid.getAdapter() != null ) {
                  if( this.needsRebind ) {
                     FullScreenPage.GridAdapter gridAdapter = (FullScreenPage.GridAdapter)this.groupGrid.getAdapter();
                     gridAdapter.notifyDataSetInvalidated();
                     List<UnitView> adapter = gridAdapter.getItems();
                     adapter.clear();
                     if( this.childViews != null ) {
                        adapter.addAll(this.childViews);
                     }

                     this.groupGrid.invalidateViews();
                  }
               } else {
                  this.clearGrid(false);
                  this.groupGrid = scene1;
                  scene1.setVisibility(View.VISIBLE);
                  this.groupGrid.setAdapter(new FullScreenPage.GridAdapter(null));
                  if( this.childViews != null ) {
                     ((FullScreenPage.GridAdapter)this.groupGrid.getAdapter()).getItems().addAll(this.childViews);
                  }

                  GradientDrawable selector = new GradientDrawable();
                  selector.setShape(GradientDrawable.RECTANGLE);
                  selector.setColor(0);
                  this.groupGrid.setSelector(selector);
                  this.groupGrid.setVerticalScrollBarEnabled(false);
                  if( this.app.ui.hasLegacyVendor() ) {
                     this.groupGrid.addOnLayoutChangeListener(new UnitLayoutListener(this));
                  }
               }

               this.groupGrid.setTag(this);
            } else {
               this.groupCell.setVisibility(View.GONE);
               this.unitCell.setVisibility(View.VISIBLE);
               this.clearGrid(false);
            }

            // childViews are consumed by this bind and the rebind request is cleared before the
            // content is drawn.
            this.childViews = null;
            this.needsRebind = false;
            this.updateImage();
            TextView labelTxt;
            String fixture;
            if( this.isAggregate ) {
               if( this.cellType == CellType.CellTypeAllUnits ) {
                  if( this.scene != null ) {
                     this.labelText.setText(R.string.lamps_sceneLamps);
                  } else {
                     this.labelText.setText(R.string.lamps_allLamps);
                  }
               } else if( this.cellType == CellType.CellTypeNearbyUnits ) {
                  this.labelText.setText(R.string.lamps_nearbyLamps);
               } else if( this.cellType == CellType.CellTypeGroup ) {
                  labelTxt = this.labelText;
                  fixture = this.cell.label;
                  // Labels starting with "$_" carry a translation key
                  if( fixture != null && fixture.length() >= 2 ? TextUtils.equals(TextUtils.substring(fixture, 0, 2), "$_") : false ) {
                     String nearCount1 = TextUtils.substring(fixture, TextUtils.indexOf(fixture, "$_") + 2, fixture.length());
                     String v = UiUtils.getStringByName(this.app, nearCount1, nearCount1);
                     if( v != nearCount1 && !TextUtils.isEmpty(v) ) {
                        fixture = v;
                     }
                  }

                  labelTxt.setText(fixture);
               } else if( this.cellType == CellType.CellTypeRoot ) {
                  this.labelText.setText(this.cell.network.name);
               }
            } else {
               labelTxt = this.labelText;
               if( this.unit != null ) {
                  fixture = this.unit.name();
               } else {
                  fixture = "";
               }

               labelTxt.setText(fixture);
            }

            this.labelText.setBackgroundColor(0);
            // Cells inside a group use the group label color; this reads cell.parent, so every
            // bound cell must have a parent.
            if( this.cell.parent.type == CellType.CellTypeGroup ) {
               this.labelText.setTextColor(UiUtils.getColor(this.app, R.color.grouplabelcolor));
            }

            UiUtils.setTintedIcon(this.app, this.automationIcon, R.drawable.icon_automation,
                  this.cell.parent.type != CellType.CellTypeGroup ? R.color.itemlabelcolor : R.color.grouplabelcolor);
            if( this.app.ui.usesDesignLayout() ) {
               UiUtils.animateIcon(this.automationIcon);
            }

            int textSize;
            // The count badge exists only for nearby and root cells. Its minimum size is 26 dp for
            // root and 22 dp for nearby (52 or 44 px at density 2), and its text is filled by a
            // runnable posted 100 ms later.
            if( this.cellType != CellType.CellTypeNearbyUnits && this.cellType != CellType.CellTypeRoot ) {
               this.nearCountText.setVisibility(View.GONE);
            } else {
               this.nearCountText.setTextColor(UiUtils.getColor(this.app, this.cellType == CellType.CellTypeRoot ? R.color.white : R.color.nearbybuttoncountcolor));
               int dotColor = this.cellType == CellType.CellTypeRoot ? 26 : 22;
               textSize = Math.round(this.app.getResources().getDisplayMetrics().density * dotColor);
               this.nearCountText.setMinimumWidth(textSize);
               this.nearCountText.setMinimumHeight(textSize);
               this.nearCountText.setPadding(4, 4, 4, 4);
               UiUtils.postDelayed(this.app, new NearCountRunnable(this), 100);
               this.nearCountText.setVisibility(View.VISIBLE);
            }

            if( this.unit != null ) {
               this.dotsContainer.removeAllViews();
               float dotHeight = this.app.getResources().getDimension(R.dimen.dotheight);
               // Dots take the dotheight dimension in a grid and a third of it otherwise; for
               // example 27 px becomes round(9.0) = 9 px.
               int dotSize = Math.round(this.gridPage == null ? dotHeight / 3.0F : dotHeight);
               // One round dot is added per color control of the fixture and tagged with that
               // control, so refreshView can read each dot's value later. The textSize variable is
               // reused here as a running count of the dots added.
               ArrayList<ColorControl> controls = (ArrayList<ColorControl>)this.unit.fixtureType.getControls();
               textSize = 0;

               for (ColorControl indent : controls) {
                  TextView dot = new TextView(this.rootView.getContext());
                  dot.setMinimumHeight(dotSize);
                  dot.setMinimumWidth(dotSize);
                  dot.setTag(indent);
                  GradientDrawable gradientBackground = new GradientDrawable();
                  gradientBackground.setShape(GradientDrawable.RECTANGLE);
                  gradientBackground.setColor(UiUtils.getColor(this.app, R.color.dotcolor));
                  gradientBackground.setCornerRadius(dotSize / 2.0F);
                  dot.setBackground(gradientBackground);
                  this.dotsContainer.addView(dot, dotSize, dotSize);
                  ++textSize;
                  // Every dot except the last gets an end margin equal to its size, so three 9 px
                  // dots take 9+9+9+9+9 = 45 px.
                  if( textSize < controls.size() ) {
                     ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(dotSize, dotSize);
                     params.setMarginEnd(dotSize);
                     dot.setLayoutParams(new LinearLayout.LayoutParams(params));
                  }
               }

               // Units without a gradient show their dots in place of the level bar; with a
               // gradient, or with no controls, the dots stay hidden.
               if( this.dotsContainer.getChildCount() > 0 && !this.unit.hasGradient() ) {
                  this.dotsContainer.setVisibility(View.VISIBLE);
                  this.levelBar.setVisibility(View.GONE);
               } else {
                  this.dotsContainer.setVisibility(View.GONE);
               }
            }

            // The automation icon and the activity bar start hidden; refreshView decides later
            // whether they appear.
            this.setIconVisibility(View.GONE, 0);
            this.activityBar.setVisibility(View.GONE);
            if( this.rootView != null ) {
               // Gestures are wired only when there is a grid page or an inner group grid and the
               // cell is not hidden. Otherwise the detector is null, and onTouch then returns
               // false for every event.
               if( this.gridPage == null && this.groupGrid == null || this.hideAutomation ) {
                  this.gestureDetector = null;
               } else {
                  this.rootView.setOnTouchListener(this);
                  this.rootView.setLongClickable(true);
                  this.rootView.setOnLongClickListener(this);
                  this.rootView.setOnDragListener(this);
                  this.deleteButton.setOnClickListener(this);
                  this.rootView.addOnLayoutChangeListener(new UnitLayoutListener(this));
                  // The detector is given this object as its listener, so taps, double taps,
                  // scrolls and long presses all come back to the handlers below.
                  this.gestureDetector = new GestureDetector(this.rootView.getContext(), this);
                  if( this.groupGrid != null ) {
                     // Touches on the inner group grid are passed on so that the group cell still
                     // receives its gestures.
                     this.groupGrid.setOnTouchListener(new TouchForwarder(this));
                  }
               }
            }

            // Ends the bind by choosing the delete button and repainting the cell through
            // applyViewMode or refreshView.
            this.updateButtons();
         }
      }
   }

   @Override
   public void onNearbyChanged(Network2 network) {
      Cell cell = this.cell;
      // Only the nearby-units cell of the same network refreshes.
      if( cell != null && cell.network == network && this.cellType == CellType.CellTypeNearbyUnits ) {
         this.refresh();
      }

   }

   /**
    * Returns the group label, network name or unit name, and an empty string for other types or
    * when the network or unit is missing.
    */
   public final String getCellLabel() {
      Cell cell = this.cell;
      if( cell != null ) {
         CellType type = cell.type;
         if( type == CellType.CellTypeGroup ) {
            return cell.label;
         }

         if( type == CellType.CellTypeRoot ) {
            Network2 network = cell.network;
            if( network != null ) {
               return network.name;
            }
         }

         if( type == CellType.CellTypeUnit ) {
            Unit unit = cell.unit;
            if( unit != null ) {
               return unit.name();
            }
         }
      }

      return "";
   }

   /**
    * A cell without a network counts as accessible; with a network the user role is required, and
    * an unbound view has no access.
    */
   public final boolean hasNetworkAccess() {
      Cell cell = this.cell;
      if( cell == null ) {
         return false;
      }

      Network2 network = cell.network;
      return network == null || network.hasRole(AccessRole.RoleUser);
   }

   public final void openGroupGrid() {
      // Opens a page only when cells may be shown, the view is bound and the group has at least
      // one child.
      if( this.showCells && this.rootView != null && !((ArrayList)this.cell.getChildren()).isEmpty() ) {
         FullScreenPage current = this.openGroupPage;
         // A stale page, one that is closing or was opened in another view mode, is forgotten so a
         // fresh one is used.
         if( current != null && (current.isClosing || current.viewMode != this.viewMode) ) {
            this.openGroupPage = null;
         }

         // SelectMultiple reuses the grid page's SceneFragment. Other modes create or reuse a
         // FullScreenPage.
         if( this.viewMode == ViewMode.UnitViewModeSelectMultiple ) {
            // Needs a grid page whose scenePage is set: the scene page is pointed at this group
            // and at the grid page as its child page, and whatever child page it holds after
            // updatePage becomes the open group page.
            FullScreenPage page = this.gridPage;
            SceneFragment scenePage = page.scenePage;
            scenePage.cell = this.cell;
            scenePage.childPage = page;
            scenePage.updatePage();
            this.openGroupPage = (FullScreenPage)scenePage.childPage;
         } else {
            FullScreenPage groupPage = this.openGroupPage;
            if( groupPage == null ) {
               // A new popover is created only when no page can be reused; it is then configured
               // with the mode, the group, the parent grid, the style and the selected unit.
               groupPage = (FullScreenPage)Popover.newPopover(FullScreenPage.class.getName(), this.gridPage.parentPopover, null, null);
            }

            groupPage.setViewMode(this.viewMode);
            groupPage.setContent(this.cell.network, null, this.cell);
            FullScreenPage page = this.gridPage;
            groupPage.parentGrid = page;
            groupPage.gridStyle = this.host;
            groupPage.setSelectedUnit(page.selectedUnit);
            FragmentManager fragmentManager = this.gridPage.getHostFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            FullScreenPage existing = this.openGroupPage;
            if( existing != null ) {
               // A page that is already open is switched to; otherwise the grid page is detached
               // when it is not a popup and belongs to this manager, and the new page is added.
               UiUtils.switchFragment(transaction, this.gridPage, existing);
            } else {
               if( !this.gridPage.isPopup() ) {
                  Fragment fragment = this.gridPage;
                  if( fragment.getFragmentManager() == fragmentManager ) {
                     transaction.detach(fragment);
                  }
               }

               MainTabsFragment mainPage = this.gridPage.mainPageRef;
               FullScreenPage unitGridPage = mainPage != null ? mainPage.findUnitGridPage() : null;
               Popover parent = this.gridPage;
               // The group page goes into the main container when the grid page is the main page's
               // unit grid page, and into the grid page's parent container otherwise.
               transaction.add(parent == unitGridPage ? R.id.main : parent.getParentId(), groupPage, "GroupGridPage");
               this.app.ui.setCurrentPage(groupPage);
               Log2.debug("opening group fm=" + fragmentManager + " ft=" + transaction + " m_gridPage=" + this.gridPage + " pop=" + this.gridPage.isPopup() + " cid=" + this.gridPage.getParentId() + " parent=" + this.gridPage.parentPopover);
            }

            this.openGroupPage = groupPage;
            transaction.commit();
         }

         FullScreenPage opened = this.openGroupPage;
         if( opened != null ) {
            // The page that ends up open is given this view so it can report back to the group
            // cell.
            opened.bindUnitView(this);
         }
      }

   }

   @Override
   public void onSceneChanged(Scene scene) {
      if( this.rootView != null && this.scene == scene ) {
         // An all-units cell in multi-select mode reloads its units from the scene before
         // repainting.
         if( this.cellType == CellType.CellTypeAllUnits && this.viewMode == ViewMode.UnitViewModeSelectMultiple ) {
            this.unitList = this.scene.getUnits();
         }

         this.refresh();
         FullScreenPage page = this.gridPage;
         if( page != null ) {
            SceneFragment scenePage = page.scenePage;
            // A scene page in page mode 1 also rebuilds its navigation after the scene changes.
            if( scenePage != null && scenePage.pageMode == 1 ) {
               page.updateNavigation(false);
            }
         }
      }

   }

   public final void openUnitPage() {
      // Only a bound unit whose fixture is usable can open a page; every other case only writes
      // the "not loaded" log.
      if( this.rootView != null && this.unit != null && this.unit.fixtureType.isUsable() ) {
         boolean needsUpdate;
         // A device above its firmware threshold first gets the upgrade prompt. If
         // UI.showUpgradeIfOutdated does not show one, an UpdatePage of 320 by 480 is opened and
         // its process and page are linked both ways, and the role check is then skipped.
         if( this.rootView != null && this.unit != null && this.unit.getOrCreateDevice() != null && this.unit.getOrCreateDevice().isAboveThreshold() ) {
            Network2 network = this.unit.controller;
            Popover parentPage = this.getParentPage();
            ViewGroup anchor = this.rootView;
            ProtocolVersion version = ProtocolVersion.ProtocolVersion0;
            boolean shown = UI.showUpgradeIfOutdated(network, parentPage, anchor, 11);
            needsUpdate = true;
            if( !shown ) {
               FirmwareUpdateProcess process = new FirmwareUpdateProcess(this.unit.getOrCreateDevice(), null, this.unit.getOrCreateDevice().getFirmwareGrade(), false, false);
               Popover parent = this.getParentPage();
               ViewGroup root = this.rootView;
               Rect frame = Popover.createRect(320, 480);
               Popover popover = Popover.newPopover(UpdatePage.class.getName(), parent, root, frame);
               UI.openPage(popover, "UpdatePage", true, true);
               UpdatePage page = (UpdatePage)popover;
               page.process = process;
               process.pendingStep = page;
            }
         } else {
            needsUpdate = false;
         }

         // Without a pending update, the manager role is requested, and RoleCheckCallback receives
         // the network, device id and pages it needs to continue.
         if( !needsUpdate ) {
            Unit target = this.unit;
            int deviceId = target.deviceId;
            Network2 network = target.controller;
            Popover parentPage = this.getParentPage();
            FullScreenPage page = this.gridPage;
            this.unit.controller.requestRole(AccessRole.RoleManager, new RoleCheckCallback(this, network, deviceId, page, parentPage));
            return;
         }
      }

      // Also reached after the update path, because that path does not return.
      Log2.debug(this + "not loaded " + this.unit);
   }

   /**
    * With a scene, opens a nested SceneFragment on the network grid in page mode 1. Without one, it
    * activates the network and opens a nested MainTabsFragment, unless the activity is destroyed.
    */
   public final void openNetworkPage() {
      // The nested scene page covers the whole network grid as both its root cell and its current
      // cell, and is its own scene fragment and main page reference.
      if( this.scene != null ) {
         SceneFragment scenePage = (SceneFragment)Popover.newPopover(SceneFragment.class.getName(), null, null, null);
         Scene scene = this.scene;
         Network2 network = this.cell.network;
         scenePage.sceneFragment = scenePage;
         scenePage.scene = scene;
         scenePage.unitAdapter = network;
         scenePage.editing = false;
         scenePage.isNested = true;
         scenePage.pageMode = 1;
         scenePage.rootCell = scenePage.cell = network.grid;
         scenePage.setDomainAndNetwork(network, null);
         scenePage.mainPageRef = scenePage;
         UI.openPage(scenePage, "ScenePageNested", true, false);
      } else {
         UI ui = this.app.ui;
         Network2 network = this.cell.network;
         // The main page opens only when the cell has a network and the activity still exists; the
         // network is activated before the page is created.
         if( network != null && !ui.activity.isDestroyed() ) {
            network.activate();
            Log2.debug("openMainPage");
            Popover popover = Popover.newPopover(MainTabsFragment.class.getName(), null, null, null);
            UI.openPage(popover, "mainPage", true, true);
            MainTabsFragment mainPage = (MainTabsFragment)popover;
            mainPage.isNested = true;
            mainPage.mainPageRef = mainPage;
            mainPage.setDomainAndNetwork(network, null);
         }
      }

   }

   /**
    * Prefers the grid page's parent popover, falls back to the grid page itself, and returns null
    * when there is no grid page.
    */
   public final Popover getParentPage() {
      Popover page = this.gridPage;
      if( page != null ) {
         Popover parent = page.parentPopover;
         return parent != null ? parent : page;
      }

      return null;
   }

   @Override
   public Unit getNetwork() {
      // A group in single-select mode reports the grid page's selected unit; any other cell
      // reports its own unit only while selected, else null.
      Unit ret = null;
      if( this.viewMode == ViewMode.UnitViewModeSelectSingle && this.cellType == CellType.CellTypeGroup && this.gridPage != null ) {
         ret = this.gridPage.selectedUnit;
      } else if( this.selected ) {
         ret = this.unit;
      }

      return ret;
   }

   public void unbind() {
      // Stops domain callbacks for the old binding and detaches the items of the inner grid, but
      // keeps the adapter.
      this.app.domain.removeListener(this);
      if( this.groupGrid != null ) {
         FullScreenPage.GridAdapter adapter = (FullScreenPage.GridAdapter)this.groupGrid.getAdapter();
         if( adapter != null ) {
            adapter.detachItems();
         }
      }

   }

   /**
    * The icon is tinted only when it becomes visible; in every case its parent is recorded once in
    * reparentedGroups. This reads cell.parent, so the view must be bound.
    */
   public final void setIconVisibility(int visibility, int iconRes) {
      this.automationIcon.setVisibility(visibility);
      if( visibility == View.VISIBLE ) {
         this.iconShown = true;
         UiUtils.setTintedIcon(this.app, this.automationIcon, iconRes,
               this.cell.parent.type == CellType.CellTypeGroup ? R.color.grouplabelcolor : R.color.itemlabelcolor);
      }

      ViewGroup t1 = (ViewGroup)this.automationIcon.getParent();
      if( !this.reparentedGroups.contains(t1) ) {
         this.reparentedGroups.add(t1);
      }

   }

   public final void setSelectedState(boolean selected) {
      ViewGroup root = this.rootView;
      if( root == null ) {
         return;
      }

      // For aggregates, selection changes only in multi-select mode with a scene and a listener;
      // in every other mode the call does nothing.
      if( this.isAggregate ) {
         if( this.viewMode == ViewMode.UnitViewModeSelectMultiple && this.scene != null && this.selectionListener != null ) {
            Log2.debug(this + " setSelected " + selected);
            // The target is computed before selected changes, so it holds the units of the
            // previous selection state. Selecting reports each unit to onDeviceRemoved and
            // deselecting to onDeviceAdded, and the same mapping is used for single units below.
            for (Unit member : this.getSelectionTarget(true).getUnits()) {
               DeviceListener listener = this.selectionListener;
               if( selected ) {
                  listener.onDeviceRemoved(member);
                  continue;
               }

               listener.onDeviceAdded(member);
            }

            this.selected = selected;
            if( selected ) {
               this.showDeleteButton();
            } else {
               this.hideDeleteButton();
            }

            // Event 17 with the scene is sent after each change so other views showing that scene
            // update too.
            this.app.domain.dispatch(17, this.scene);
            this.refresh();
         }

         return;
      }

      this.selected = selected;
      if( this.viewMode == ViewMode.UnitViewModeSelectSingle || this.viewMode == ViewMode.UnitViewModeSelectMultiple || this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot ) {
         // Unselected cells in any selection mode are dimmed to a third of their opacity.
         root.setAlpha(selected ? 1.0F : 0.33F);
         // On releases starting with "5", the visible activation text is raised so it stays above
         // its siblings.
         if( this.activationHolder.getVisibility() == View.VISIBLE && Build.VERSION.RELEASE.startsWith("5") ) {
            this.activationHolder.bringToFront();
         }

         if( selected ) {
            this.active = true;
            if( this.selectionListener != null && this.unit != null ) {
               this.selectionListener.onDeviceRemoved(this.unit);
            }

            if( this.viewMode == ViewMode.UnitViewModeSelectMultiple || this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot ) {
               this.showDeleteButton();
            }
         } else {
            this.active = false;
            if( this.selectionListener != null && this.unit != null ) {
               this.selectionListener.onDeviceAdded(this.unit);
            }

            if( this.viewMode == ViewMode.UnitViewModeSelectMultiple || this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot ) {
               this.hideDeleteButton();
            }
         }

         if( this.scene != null ) {
            this.app.domain.dispatch(17, this.scene);
         }
      }

   }

   public final void setVerticalVisibility(int visibility) {
      // The vertical slider appears only for minimal vendors and never on groups; in all other
      // cases it is forced to GONE. Visibility is compared first so it is set only when it
      // changes.
      if( !this.app.ui.isMinimalVendor() || this.cellType == CellType.CellTypeGroup ) {
         if( this.verticalContainer.getVisibility() != View.GONE ) {
            this.verticalContainer.setVisibility(View.GONE);
         }
      } else if( this.verticalContainer.getVisibility() != visibility ) {
         this.verticalContainer.setVisibility(visibility);
      }

   }

   public final void hideSliderIfDone() {
      // Once the dimmer reaches mode 7 it is closed and released, and interactive is restored so
      // refresh and clicks work again.
      if( this.dimmerView != null && this.dimmerView.mode == 7 ) {
         Log2.debug(this + "checkSliderView hides");
         this.interactive = true;
         this.dimmerView = null;
         this.app.ui.closeDimmer();
      }

   }

   public final void startDrag() {
      // A drag needs a bound view and a cell grid. When it starts, the grid's tag holds the
      // dragged cell; refreshView compares against it to mark this cell, and drag end clears it.
      if( this.rootView != null && this.cellGrid != null && UiUtils.startDrag(this.app, this.rootView, null, new View.DragShadowBuilder(this.rootView), this.cell, 0) ) {
         this.interactive = false;
         UiUtils.setDragState(this.app, this.rootView, 0);
         this.cellGrid.setTag(this.cell);
      }

   }

   public final void updateButtons() {
      label72: {
         // Registration is refreshed first so the event mask matches the current view mode and
         // scene.
         dispatchUnitEvent();
         if( this.gridPage != null ) {
            int rdr1 = R.drawable.delete;
            // The minus icon marks removal from a scene selection or from a root selection of
            // units; every other case uses the delete icon.
            if( this.viewMode == ViewMode.UnitViewModeSelectMultiple && this.scene != null || this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot && !this.isAggregate ) {
               rdr1 = R.drawable.minus;
            }

            this.deleteButton.setImageBitmap(BitmapFactory.decodeResource(this.app.getResources(), rdr1));
            // Edit mode shows the button only for editable cells. Selected cells in the
            // multi-select modes, and every group in root multi-select, show it too; everything
            // else hides it. Without a grid page the button is always hidden.
            if( this.viewMode == ViewMode.UnitViewModeEdit && this.isEditable() ) {
               this.showDeleteButton();
            } else if( (this.viewMode == ViewMode.UnitViewModeSelectMultiple || this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot) && this.selected || this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot && this.cellType == CellType.CellTypeGroup ) {
               this.showDeleteButton();
            } else {
               this.hideDeleteButton();
            }
            break label72;
         }

         this.hideDeleteButton();
      }

      // Normal mode goes through applyViewMode, which ends in refreshView(false); other modes
      // repaint directly, and refreshView then applies the mode itself.
      if( this.viewMode == ViewMode.UnitViewModeNormal ) {
         this.applyViewMode(this.viewMode);
      } else {
         this.refreshView(false);
      }

   }

   public void updateNearCount(float opacity) {
      // Applies only to nearby and root cells, and only once the badge and the root view exist.
      if( (this.cellType == CellType.CellTypeNearbyUnits || this.cellType == CellType.CellTypeRoot) && this.nearCountText != null && this.rootView != null ) {
         int count;
         if( this.cellType == CellType.CellTypeRoot ) {
            int ordinal = this.viewMode.ordinal();
            // Root cells count the network's units for view-mode ordinals 0 and 2. For ordinal 3
            // they count the scene's units in this network and mark the cell selected when that
            // count is above zero. Every other ordinal counts zero.
            if( ordinal != 0 && ordinal != 2 ) {
               if( ordinal != 3 ) {
                  count = 0;
               } else {
                  Scene scene = this.scene;
                  if( scene != null ) {
                     count = scene.countUnitsIn(this.cell.network);
                  } else {
                     count = 0;
                  }

                  this.selected = count > 0;
               }
            } else {
               count = this.cell.network.countUnits(false);
            }
         } else {
            // Nearby cells show the number of units the network's state tracker holds.
            count = this.cell.network.stateTracker.getUnits().size();
         }

         // A zero count shows an empty badge; a count of 5 shows "5". Text is written only when it
         // differs from the last value.
         String countText = count > 0 ? String.valueOf(count) : "";
         if( !countText.equals(this.lastCountText) ) {
            this.nearCountText.setText(countText);
            this.lastCountText = countText;
         }

         // Root cells hide an empty badge. Nearby cells keep the badge and only fade its
         // background to alpha 64 when the opacity is zero.
         if( this.cellType == CellType.CellTypeRoot ) {
            this.nearCountText.setVisibility(this.lastCountText.isEmpty() ? View.GONE : View.VISIBLE);
         } else {
            GradientDrawable round = (GradientDrawable)this.nearCountText.getBackground();
            if( round != null ) {
               round.setAlpha(opacity > 0.0F ? 255 : 64);
            }
         }
      }

   }

   public final void updateImage() {
      ViewGroup root = this.rootView;
      if( root != null && this.unitImage != null ) {
         boolean builtIn;
         Bitmap bmp = null;
         // Aggregates use a built-in drawable, except a network root that has its own image;
         // built-in images get padding and, when shown in a rounded view, lose their border.
         if( this.isAggregate ) {
            if( this.cellType == CellType.CellTypeAllUnits ) {
               bmp = BitmapFactory.decodeResource(root.getResources(), R.drawable.all_lamps);
               builtIn = true;
            } else if( this.cellType == CellType.CellTypeNearbyUnits ) {
               bmp = BitmapFactory.decodeResource(root.getResources(), R.drawable.nearby_lamps);
               // For that vendor the nearby icon is drawn square by removing the corner radius.
               if( this.app.domain.hasFeature(Profile.Vendor.Flos) ) {
                  ((RoundedImageView)this.unitImage).setCornerRadius(0.0F);
               }

               builtIn = true;
            } else if( this.cellType == CellType.CellTypeRoot ) {
               Network2 net = this.cell != null ? this.cell.network : null;
               BitmapSource2 networkImage = net != null ? net.networkImage : null;
               if( networkImage != null ) {
                  bmp = networkImage.loadBitmap();
               }

               // A network image that cannot be loaded falls back to the network icon, and that
               // fallback counts as built-in.
               Bitmap shown = bmp != null ? bmp : BitmapFactory.decodeResource(this.rootView.getResources(), R.drawable.icon_network);
               builtIn = bmp == null;
               if( builtIn && this.app.domain.hasFeature(Profile.Vendor.Duravit) ) {
                  // The filter has a zero multiplier, so every pixel takes the added color.
                  this.unitImage.setColorFilter(new LightingColorFilter(0, -16777216));
               }

               bmp = shown;
            } else {
               bmp = BitmapFactory.decodeResource(root.getResources(), R.drawable.icon_group);
               builtIn = true;
            }

            int pad;
            if( builtIn ) {
               // Built-in images are padded by 24 dp, or 18 dp for the all-units cell of that
               // vendor, which is 48 or 36 px at density 2.
               pad = Math.round(this.app.getResources().getDisplayMetrics().density
                     * (this.app.domain.hasFeature(Profile.Vendor.Reggiani) && this.cellType == CellType.CellTypeAllUnits ? 18 : 24));
            } else {
               pad = 0;
            }

            this.unitImage.setPadding(pad, pad, pad, pad);
            // Every aggregate except the network root is tinted with the control button color.
            if( this.cellType != CellType.CellTypeRoot ) {
               this.unitImage.setColorFilter(new LightingColorFilter(0, UiUtils.getColor(this.app, R.color.controlbuttontint)));
            }

            if( builtIn && this.unitImage instanceof RoundedImageView ) {
               ((RoundedImageView)this.unitImage).setBorderWidth(0.0F);
            }
         } else if( this.unit != null ) {
            // Unit icons are drawn unfiltered and unpadded, which undoes the settings that
            // aggregate cells may have left on this recycled image.
            this.unitImage.setColorFilter(null);
            bmp = this.unit.getIconOrDefault();
            this.unitImage.setPadding(0, 0, 0, 0);
         }

         if( bmp != null ) {
            GridView grid = this.cellGrid;
            // With a cell grid the bitmap is scaled to its column width; without one it is used as
            // is.
            Bitmap scaled = grid != null ? UiUtils.scaleBitmap(bmp, grid.getColumnWidth()) : bmp;
            this.unitImage.setImageBitmap(scaled);
         }

      }
   }

   public final boolean checkOverheat() {
      boolean blocked = true;
      // Returns true to block an action. A unit that is not controllable is always blocked. A
      // controllable unit is blocked only while its temperature status is not normal, with an
      // alert shown; a null unit is never blocked.
      if( this.unit == null || this.unit.isControllable() ) {
         boolean shown;
         if( this.rootView != null && this.unit != null && this.unit.getTemperatureStatus() != TemperatureStatus.TemperatureStatusNormal ) {
            if( this.unit.getTemperatureStatus() == TemperatureStatus.TemperatureStatusIsOverheated ) {
               UiUtils.showAlert(this.app, "isOverheated",
                     this.unit.resolveLabel("lamp_messageIsOverheated", R.string.lamp_messageIsOverheated, this.app),
                     R.string.btn_ok, null, -1, null);
            } else {
               // When the unit was overheated, the yes button of this alert runs
               // OverheatResetListener and the no button has no listener.
               UiUtils.showAlert(this.app, "wasOverheated",
                     this.unit.resolveLabel("lamp_messageWasOverheated", R.string.lamp_messageWasOverheated, this.app),
                     R.string.btn_yes, new OverheatResetListener(this), R.string.btn_no, null);
            }

            shown = true;
         } else {
            shown = false;
         }

         if( !shown ) {
            blocked = false;
         }
      }

      return blocked;
   }

   public final void dispatchUnitEvent() {
      // Collects the model objects this view depends on and a mask of event kinds, then registers
      // both with the domain's dispatcher.
      ArrayList<Object> data = new ArrayList<>();
      long mask = 0L;
      if( this.unit != null ) {
         data.add(this.unit);
         // A unit adds its fixture, override and controller when present. A unit with a scene ends
         // with the mask 1024|64|512|128|2|16|65536, and without a scene the last bit is missing.
         long base = 0L | 1024 | 64 | 512 | 128;
         if( this.unit.fixtureType != null ) {
            data.add(this.unit.fixtureType);
         }

         if( this.unit.override != null ) {
            data.add(this.unit.override);
         }

         long withFixture = base | 2;
         if( this.unit.controller != null ) {
            data.add(this.unit.controller);
         }

         mask = withFixture | 16;
         if( this.scene != null ) {
            data.add(this.scene);
            mask |= 65536L;
         }
      }

      // All-units cells listen to the scene when one is set and to bit 1024 otherwise; nearby
      // cells add 2 and 1024, and roots add 1024, 33554432 and the scene.
      if( this.cellType == CellType.CellTypeAllUnits ) {
         long flag;
         if( this.scene != null ) {
            data.add(this.scene);
            flag = 65536L;
         } else {
            flag = 1024L;
         }

         mask |= flag;
      }

      if( this.cellType == CellType.CellTypeNearbyUnits ) {
         mask = mask | 2 | 1024;
      }

      if( this.cellType == CellType.CellTypeRoot ) {
         mask = 1024 | mask | 33554432;
         if( this.scene != null ) {
            data.add(this.scene);
            mask |= 65536L;
         }
      }

      Object[] objects = data.toArray();
      EventDispatcher dispatcher = this.app.domain.eventDispatcher;
      if( dispatcher != null ) {
         // Nothing is registered while the domain has no dispatcher.
         dispatcher.register(this, objects, mask);
      }

   }

   public final void applyButtonOffset() {
      if( this.app.ui.usesDesignLayout() ) {
         float offset = this.app.ui.adjustOffset(0.4F, -0.4F);
         UiUtils.applyOffset(this.deleteButton, offset);
      }

   }

   @Override
   public void finalize() throws Throwable {
      // Removes this object from the domain's listeners when it is collected.
      this.app.domain.removeListener(this);
      super.finalize();
   }

   public final boolean isDropTarget(Cell dragged, float x, float y) {
      boolean isTarget = false;
      // Only cells outside groups, whose parent has a network, accept drops, and only for a
      // dragged unit over a group or unit cell.
      if( this.rootView != null && this.cell.parent.type != CellType.CellTypeGroup && this.cell.parent.network != null ) {
         int berth = this.rootView.getWidth() / 4;
         // The drop point must lie within a quarter of the width from the center on both axes; for
         // a 200 by 200 view, berth is 50, so x and y must both fall strictly between 50 and 150.
         if( dragged != null && dragged.type == CellType.CellTypeUnit && (this.cellType == CellType.CellTypeGroup || this.cellType == CellType.CellTypeUnit) && Math.abs(x - this.rootView.getWidth() / 2.0F) < (float)berth && Math.abs(y - this.rootView.getHeight() / 2.0F) < (float)berth ) {
            isTarget = true;
         }
      }

      return isTarget;
   }

   public final void refresh() {
      // A finished dimmer is released first, so the check on interactive below can pass.
      this.hideSliderIfDone();
      // Repaints are skipped while a gesture owns the view, while a long press is armed or while
      // an overlay page is open.
      if( this.rootView != null && this.interactive && !this.longPressArmed && this.app.ui.overlayPage == null ) {
         this.refreshView(true);
      }

   }

   public void refreshView(boolean animate) {
      if( this.rootView == null ) {
         return;
      }

      float level = 1.0F;
      if( this.isAggregate ) {
         if( this.cell == null ) {
            return;
         }

         // Aggregates hide the unit-only indicators and are always active; the level they use to
         // fade the image depends on the cell type.
         this.activityBar.setVisibility(View.INVISIBLE);
         this.setIconVisibility(View.INVISIBLE, 0);
         this.activationHolder.setVisibility(View.INVISIBLE);
         this.labelText.setAlpha(1.0F);
         this.active = true;
         int ordinal = this.cellType.ordinal();
         // Type ordinal 0 keeps level 1 and refreshes the badge, 2 takes the cell's level, 3 takes
         // the network's level only without a scene, and 4 takes the state tracker's level and
         // passes it to the badge. Any other ordinal uses level 0.
         if( ordinal != 0 ) {
            ColorSource2 source;
            if( ordinal != 2 ) {
               if( ordinal != 3 ) {
                  if( ordinal != 4 ) {
                     level = 0.0F;
                  } else {
                     level = this.cell.network.stateTracker.getLevel();
                     this.updateNearCount(level);
                  }
               } else if( this.scene == null ) {
                  source = this.cell.network;
                  level = source.getLevel();
               }
            } else {
               source = this.cell;
               level = source.getLevel();
            }
         } else {
            this.updateNearCount(level);
         }

         // The delete button appears for groups in root multi-select mode, and for roots in edit
         // mode or when selected in multi-select mode.
         if( this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot && this.cellType == CellType.CellTypeGroup || (this.viewMode == ViewMode.UnitViewModeEdit || this.viewMode == ViewMode.UnitViewModeSelectMultiple && this.selected) && this.cellType == CellType.CellTypeRoot ) {
            this.showDeleteButton();
         } else {
            this.hideDeleteButton();
         }

         // A root shows its level only with network access and a non-empty count badge; the
         // vertical slider also needs the network to have vertical control.
         boolean showLevel = this.cellType == CellType.CellTypeRoot && this.hasNetworkAccess() && !this.lastCountText.isEmpty();
         this.setVerticalVisibility(showLevel && this.cell.network.hasVerticalControl(null) ? View.VISIBLE : View.INVISIBLE);
         this.levelBar.setVisibility(showLevel ? View.VISIBLE : View.INVISIBLE);
         if( showLevel ) {
            ColorSource2 target = this.getSelectionTarget(true);
            this.setLevelAndPosition(false, 0, true, target.getLevel(), target.hasVerticalControl(null), target.getVerticalLevel(), true);
         }

         this.dotsContainer.setVisibility(View.GONE);
         Drawable drawable = this.unitImage.getDrawable();
         // An aggregate whose level is zero fades its image to alpha 64 out of 255.
         drawable.setAlpha(level > 0.0F ? 255 : 64);
      } else {
         if( this.unit == null ) {
            return;
         }

         FixtureInfo fixture = this.unit.fixtureType;
         this.active = false;
         // Defaults for units that are offline or not usable: image at 0.6 and background at 0.4.
         float imageAlpha = 0.6F;
         float backgroundAlpha = 0.4F;
         if( fixture.isUsable() ) {
            if( this.unit.online ) {
               int dotsCount = this.dotsContainer.getChildCount();
               // The level bar shows for gradient units; without a gradient it is removed when
               // dots exist and kept as an invisible placeholder otherwise.
               this.levelBar.setVisibility(this.unit.hasGradient() ? View.VISIBLE : (dotsCount > 0 ? View.GONE : View.INVISIBLE));
               this.setVerticalVisibility(this.unit.hasVerticalControl(null) ? View.VISIBLE : View.INVISIBLE);
               Unit current = this.unit;
               FixtureInfo info;
               boolean hs;
               int color;
               // A fixture with none of the four color controls gets no tint and color 0;
               // otherwise the bar is tinted with the unit's display color.
               if( current.fixtureType.primaryControl == null && (info = current.fixtureType).secondaryControl == null && info.tertiaryControl == null && info.rgbControl == null ) {
                  hs = false;
                  color = 0;
               } else {
                  color = current.getDisplayColor();
                  hs = true;
               }

               this.setLevelAndPosition(hs, color, true, current.getLevel(), current.hasVerticalControl(null), current.getVerticalLevel(), animate);
               if( this.unit.hasGradient() ) {
                  // Gradient units brighten with their level; level 0.5 gives image alpha 0.8 and
                  // background alpha 0.7.
                  imageAlpha = this.unit.getLevel() * 0.4F + 0.6F;
                  backgroundAlpha = this.unit.getLevel() * 0.6F + 0.4F;
               } else {
                  imageAlpha = 1.0F;
                  backgroundAlpha = 0.4F;
               }

               this.dotsContainer.setVisibility(!this.unit.hasGradient() && dotsCount > 0 ? View.VISIBLE : View.GONE);

               for(int toIcon = 0; toIcon < dotsCount; ++toIcon) {
                  View imageView = this.dotsContainer.getChildAt(toIcon);
                  ColorControl state = (ColorControl)imageView.getTag();
                  // Slider dots fade with their level, from 0.4 to 1.0; any other dot is fully
                  // opaque when its value is above zero and at 0.4 otherwise.
                  long val = state.getValue(this.unit.getState());
                  imageView.setAlpha(state.getType() == FixtureControlType.FixtureControlTypeSlider ? state.toLevel(val) * 0.6F + 0.4F
                        : val > 0L ? 1.0F : 0.4F);
               }

               if( this.gridPage != null ) {
                  this.activityBar.setVisibility(View.INVISIBLE);
                  // The icon is the first control parameter whose priority equals the unit's; with
                  // no match iconRes stays 0 and the icon is hidden, as it is when the controller
                  // has control disabled.
                  int priority = this.unit.priority;
                  // Look up the icon that belongs to the unit's priority
                  ControlParameter[] parameters = ControlParameter.values();
                  int index = 0;
                  int iconRes;
                  while( true ) {
                     if( index >= parameters.length ) {
                        iconRes = 0;
                        break;
                     }

                     ControlParameter val1 = parameters[index];
                     if( val1.priority == priority ) {
                        iconRes = val1.icon;
                        break;
                     }

                     index++;
                  }

                  this.setIconVisibility(this.unit.controller.isControlEnabled() && iconRes != 0 ? View.VISIBLE : View.INVISIBLE, iconRes);
                  this.labelText.setAlpha(1.0F);
                  this.active = true;
               }
            } else {
               this.levelBar.setVisibility(View.INVISIBLE);
               this.dotsContainer.setVisibility(View.GONE);
               this.setVerticalVisibility(View.INVISIBLE);
               if( this.gridPage != null ) {
                  this.activityBar.setVisibility(View.INVISIBLE);
                  this.setIconVisibility(View.INVISIBLE, 0);
                  // Offline units in a grid have their label dimmed to half and stop being active.
                  this.labelText.setAlpha(0.5F);
                  this.active = false;
               }
            }
         } else {
            this.levelBar.setVisibility(View.INVISIBLE);
            this.dotsContainer.setVisibility(View.GONE);
            this.setVerticalVisibility(View.INVISIBLE);
            if( this.gridPage != null ) {
               // Fixtures that are not usable show the activity bar while their status ordinal is
               // 0, and reload the image and hide the bar for ordinals 1 and 2.
               int status = fixture.status.ordinal();
               if( status != 0 ) {
                  if( status == 1 || status == 2 ) {
                     this.updateImage();
                     this.activityBar.setVisibility(View.INVISIBLE);
                  }
               } else {
                  this.activityBar.setVisibility(View.VISIBLE);
               }
            }
         }

         if( this.gridPage != null ) {
            Device device = this.unit.getOrCreateDevice();
            String message = null;
            boolean showMessage;
            label179: {
               // The first matching status decides the message, in this order: update progress,
               // required update, upgrade ready, configuration flags, driver failure, temperature,
               // ballast failure, then fault code.
               if( device != null && device.getUpdateState() > 0 && device.getUpdateState() <= 100 ) {
                  message = UiUtils.formatString(this.app, R.string.lamps_updating, device.getUpdateState());
               } else if( device != null && device.isAboveThreshold() ) {
                  message = UiUtils.getString(this.app, R.string.lamps_updateRequired);
               } else if( device != null && device.isUpgradeReady() ) {
                  message = UiUtils.getString(this.app, R.string.lamps_upgradeReady);
               } else if( this.unit.hasAdvFlag(AdvertisementFlag.ADV_UNIT_CONTROL_IO_FAILURE)
                     || this.unit.hasAdvFlag(AdvertisementFlag.ADV_UNIT_INCOMPATIBLE_HW)
                     || this.unit.hasAdvFlag(AdvertisementFlag.ADV_UNIT_MISSING_DRIVER) ) {
                  message = UiUtils.getString(this.app, R.string.lamps_configurationFailure);
               } else if( this.unit.hasAdvFlag(AdvertisementFlag.ADV_UNIT_DRIVER_FAILURE) ) {
                  message = UiUtils.getString(this.app, R.string.lamps_gearFailure);
               } else if( this.unit.getTemperatureStatus() != TemperatureStatus.TemperatureStatusNormal ) {
                  message = this.unit.resolveLabel("lamps_overheating", R.string.lamps_overheating, this.app);
               } else if( this.unit.hasAdvFlag(AdvertisementFlag.ADV_UNIT_BALLAST_FAILURE) ) {
                  message = UiUtils.getString(this.app, R.string.lamps_ballastFailure);
               } else {
                  // Fault code 1 means no message. Codes 2, 3 and 4 map to current limit, short
                  // circuit and open circuit. Any other code leaves the message null but still
                  // shows the holder with its previous text.
                  if( this.unit.getFaultCode() == 1 ) {
                     showMessage = false;
                     break label179;
                  }

                  int fault = this.unit.getFaultCode() - 1;
                  if( fault == 1 ) {
                     message = UiUtils.getString(this.app, R.string.lamps_currentLimit);
                  } else if( fault == 2 ) {
                     message = UiUtils.getString(this.app, R.string.lamps_shortCircuit);
                  } else if( fault == 3 ) {
                     message = UiUtils.getString(this.app, R.string.lamps_openCircuit);
                  }
               }

               showMessage = true;
            }

            if( showMessage && message != null && !this.activationText.getText().toString().equals(message) ) {
               this.activationText.setText(message);
            }

            // The holder stays in the layout as INVISIBLE when there is no message, and its
            // visibility is set only when it changes.
            if( this.activationHolder.getVisibility() != (showMessage ? View.VISIBLE : View.INVISIBLE) ) {
               this.activationHolder.setVisibility(showMessage ? View.VISIBLE : View.INVISIBLE);
            }
         } else {
            this.activationHolder.setVisibility(View.GONE);
            this.activityBar.setVisibility(View.GONE);
            this.setIconVisibility(View.GONE, 0);
            // Outside a grid the compact margins and heights are computed once; the level bar's
            // tag marks that this layout is already done.
            if( this.levelBar.getTag() == null ) {
               float density = this.app.getResources().getDisplayMetrics().density;
               LinearLayout.LayoutParams levelParams = (LinearLayout.LayoutParams)this.levelBar.getLayoutParams();
               LinearLayout.LayoutParams dotsParams = (LinearLayout.LayoutParams)this.dotsContainer.getLayoutParams();
               levelParams.topMargin = Math.round(density);
               dotsParams.topMargin = Math.round(density);
               // Minimal vendors get 1 dp bars and a 2 dp pin; the others get 3 dp bars with 2 dp
               // side margins on the level bar.
               if( this.app.ui.isMinimalVendor() ) {
                  LinearLayout.LayoutParams occhioParams = (LinearLayout.LayoutParams)this.verticalContainer.getLayoutParams();
                  occhioParams.width = Math.round(density);
                  occhioParams.setMarginEnd(Math.round(density));
                  this.verticalContainer.setLayoutParams(occhioParams);
                  RelativeLayout.LayoutParams pinParams = (RelativeLayout.LayoutParams)this.verticalPin.getLayoutParams();
                  pinParams.height = pinParams.width = Math.round(2.0F * density);
                  this.verticalPin.setLayoutParams(pinParams);
                  levelParams.setMarginEnd(0);
                  levelParams.setMarginStart(Math.round(density));
                  levelParams.height = Math.round(density);
                  dotsParams.setMarginStart(Math.round(density));
                  dotsParams.height = Math.round(density);
               } else {
                  float margin = 2.0F * density;
                  levelParams.setMarginStart(Math.round(margin));
                  levelParams.setMarginEnd(Math.round(margin));
                  float height = density * 3.0F;
                  levelParams.height = Math.round(height);
                  dotsParams.height = Math.round(height);
                  dotsParams.gravity = 1;
               }

               this.levelBar.setLayoutParams(levelParams);
               this.dotsContainer.setLayoutParams(dotsParams);
               this.levelBar.setTag(levelParams);
            }

            this.labelText.setVisibility(View.GONE);
            this.hideDeleteButton();
         }

         // Converts the chosen alpha into 0 to 255; for example 0.8 gives 204.
         this.unitImage.getDrawable().setAlpha(Math.round(imageAlpha * 255.0F));
         // For that vendor the image's parent background fades with the level too.
         if( this.app.domain.hasFeature(Profile.Vendor.Occhio) ) {
            Drawable background = ((View)this.unitImage.getParent()).getBackground();
            background.setAlpha(Math.round(backgroundAlpha * 255.0F));
         }
      }

      if( this.viewMode != ViewMode.UnitViewModeNormal ) {
         // Cells hidden by the host style drop to 0.07 alpha in any mode other than normal; all
         // others get the alpha of their mode.
         if( this.hideAutomation ) {
            this.rootView.setAlpha(0.07F);
         } else {
            this.applyViewMode(this.viewMode);
         }
      }

      // The cell currently being dragged, which the grid's tag holds, gets drag state 0 and every
      // other cell gets state 2.
      if( this.cellGrid != null && this.cellGrid.getTag() instanceof Cell && (Cell)this.cellGrid.getTag() == this.cell ) {
         UiUtils.setDragState(this.app, this.rootView, 0);
      } else {
         UiUtils.setDragState(this.app, this.rootView, 2);
      }

   }

   @Override
   public void onClick(View view) {
      int idx = 0;
      // Clicks are ignored while a gesture owns the view, right after a double tap, or while a
      // single tap is still waiting for confirmation.
      if( this.interactive && this.rootView != null && !this.clickSuppressed && !this.pendingTap ) {
         Log2.debug("click " + view);
         if( view.getId() != R.id.unit_delete && view.getId() != R.id.group_delete ) {
            // Only clicks on the cell itself act; clicks on any other view that reach here are
            // dropped.
            if( view.getTag() == this ) {
               if( this.isAggregate ) {
                  boolean isSkyLux = this.app.domain.hasFeature(Profile.Vendor.SkyLux);
                  if( this.cellType == CellType.CellTypeRoot ) {
                     this.openNetworkPage();
                  } else if( this.cellType == CellType.CellTypeGroup && (isSkyLux || this.viewMode == ViewMode.UnitViewModeEdit && !this.isGroupPageOpen()) ) {
                     if( this.isGroupPageOpen() ) {
                        this.openGroupPage.closeGroupGrid();
                     } else {
                        this.openGroupGrid();
                     }
                  } else if( this.hasNetworkAccess() && this.isSelectionMode() ) {
                     this.getSelectionTarget(true).toggleLevel();
                  }

                  return;
               }

               // By view-mode ordinal: 0 checks overheat and toggles the unit, loading the fixture
               // first when it is not usable. 2 opens the unit page. 1, 3 and 4 select an
               // unselected unit and toggle a selected, usable one. Other ordinals do nothing.
               int ordinal = this.viewMode.ordinal();
               if( ordinal != 0 ) {
                  if( ordinal != 1 ) {
                     if( ordinal == 2 ) {
                        this.openUnitPage();
                        return;
                     }

                     if( ordinal != 3 && ordinal != 4 ) {
                        return;
                     }
                  }

                  if( this.unit == null ) {
                     return;
                  }

                  if( !this.selected ) {
                     this.setSelectedState(true);
                     if( this.scene != null ) {
                        Unit current = this.unit;
                        ValueRef state = current.getState();
                        // Selecting a unit pushes its current state, passing the scene in every
                        // selecting mode except multi-select, which passes null.
                        current.applyState(state, this.viewMode != ViewMode.UnitViewModeSelectMultiple ? this.scene : null);
                     }

                     return;
                  }

                  if( !this.unit.fixtureType.isUsable() ) {
                     return;
                  }
               } else {
                  if( this.unit == null || this.checkOverheat() ) {
                     return;
                  }

                  if( !this.unit.fixtureType.isUsable() ) {
                     Domain domain = this.app.domain;
                     FixtureInfo fixture = this.unit.fixtureType;
                     if( fixture != null ) {
                        domain.loadFixture(fixture, null);
                     }

                     // A fixture that is still loading shows the activity bar instead of toggling.
                     this.activityBar.setVisibility(View.VISIBLE);
                     return;
                  }
               }

               this.unit.toggleLevel();
            }

            return;
         }

         if( this.viewMode == ViewMode.UnitViewModeSelectMultiple || this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot || this.viewMode == ViewMode.UnitViewModeEdit ) {
            if( this.cellType == CellType.CellTypeGroup ) {
               // Dissolve the group: move its children into the parent cell
               FullScreenPage page = this.gridPage;
               // Dissolving is refused unless the page itself is in root multi-select or edit mode
               // and the cell is a group.
               Cell group = this.cell;
               if( page.viewMode != ViewMode.UnitViewModeSelectMultipleFromRoot && page.viewMode != ViewMode.UnitViewModeEdit || group == null || group.type != CellType.CellTypeGroup ) {
                  return;
               }

               Cell parent = group.parent;
               int index = group.index;
               // Siblings after the group move down by the number of children minus one. For
               // example, a parent [A0, B1, G2, C3] with G holding three children moves C to 5,
               // and the children then take 2, 3 and 4.
               int count = ((ArrayList)group.getChildren()).size() - 1;
               if( count > 0 ) {
                  for (Cell cell1 : (ArrayList<Cell>)parent.getChildren()) {
                     int siblingIndex = cell1.index;
                     if( siblingIndex > index ) {
                        cell1.moveTo(siblingIndex + count, true);
                     }
                  }
               }

               for (Cell child : (ArrayList<Cell>)group.getChildren()) {
                  child.setDetached(true);
                  child.moveTo(index, true);
                  parent.addChild(child, true);
                  ++index;
               }

               // Finally the parent's children are renumbered 0, 1, 2 and so on in list order,
               // which closes any gap left by the group.
               for (Cell cell1 : (ArrayList<Cell>)parent.getChildren()) {
                  if( idx != cell1.index ) {
                     cell1.moveTo(idx, true);
                  }

                  ++idx;
               }

               if( page.gridView != null ) {
                  BaseAdapter adapter = page.adapter;
                  if( adapter != null ) {
                     adapter.notifyDataSetInvalidated();
                  }

                  page.gridView.invalidateViews();
               }

               return;
            }

            // Outside edit mode, the button on a unit only deselects it.
            if( this.viewMode != ViewMode.UnitViewModeEdit ) {
               this.setSelectedState(false);
               return;
            }
         }

         // In edit mode, and in the other modes that reach here, the button on a root checks the
         // cloud link of the network, reporting failure at once when the network has no id or
         // site. On a unit whose device can be edited it requests the admin role.
         if( this.cellType == CellType.CellTypeRoot ) {
            Network2 network = this.cell.network;
            Site site = network.site;
            CloudConnector connector = this.app.cloudConnector;
            ErrorUiListener errorListener = new ErrorUiListener(this, site);
            if( network.networkId != null && site != null ) {
               connector.checkConnection(new NetworkLinkRequest(connector, network, errorListener));
            } else {
               errorListener.onResult(ResultCode.ResultFailed, null);
            }
         } else if( this.unit != null && this.unit.getOrCreateDevice().canEdit() ) {
            this.unit.controller.requestRole(AccessRole.RoleAdmin, new RoleAdminCallback(this));
         }

         return;
      }

      Log2.debug("click cancelled " + view);
      // A swallowed click clears the suppression flag, so only one click is dropped after a double
      // tap.
      this.clickSuppressed = false;
   }

   @Override
   public boolean onDoubleTap(MotionEvent event) {
      Log2.debug(this + "onDoubleTap");
      // The double tap wins over any single tap: the pending tap and the long press are cancelled,
      // and the next click is swallowed.
      this.clickSuppressed = true;
      this.pendingTap = false;
      this.longPressArmed = false;
      if( this.rootView != null ) {
         if( this.cellType == CellType.CellTypeGroup ) {
            // For that vendor, a double tap opens the group page only in edit mode while the page
            // is closed, and otherwise toggles the group's level. Other vendors close an open page
            // or open a closed one.
            if( this.app.domain.hasFeature(Profile.Vendor.SkyLux) ) {
               if( this.viewMode != ViewMode.UnitViewModeEdit || this.isGroupPageOpen() ) {
                  if( this.hasNetworkAccess() && this.isSelectionMode() ) {
                     this.getSelectionTarget(true).toggleLevel();
                  }

                  return true;
               }
            } else if( this.isGroupPageOpen() ) {
               this.openGroupPage.closeGroupGrid();
               return true;
            }

            this.openGroupGrid();
            return true;
         }

         if( this.cellType == CellType.CellTypeUnit ) {
            // Units open their page in normal and edit modes and toggle a usable unit in root
            // multi-select mode; other unit modes fall through to the default handling.
            if( this.viewMode == ViewMode.UnitViewModeNormal || this.viewMode == ViewMode.UnitViewModeEdit ) {
               this.openUnitPage();
               return true;
            }

            if( this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot ) {
               Log2.debug(this + "double selection");
               if( this.unit.fixtureType.isUsable() ) {
                  this.unit.toggleLevel();
               }

               return true;
            }
         } else if( this.cellType == CellType.CellTypeRoot ) {
            this.openNetworkPage();
            return true;
         }
      }

      return super.onDoubleTap(event);
   }

   @Override
   public boolean onLongClick(View view) {
      // Requires an armed long press on an interactive, bound view; the press is disarmed before
      // anything else, so it fires at most once.
      if( this.interactive && this.longPressArmed && this.rootView != null ) {
         this.longPressArmed = false;
         Log2.debug("long click " + view + " tag=" + view.getTag());
         if( view.getTag() == this ) {
            if( this.isAggregate ) {
               // Aggregates open the control panel for their selection target, but only in
               // selection mode and with network access.
               if( this.isSelectionMode() ) {
                  ColorSource2 target = this.getSelectionTarget(true);
                  if( this.hasNetworkAccess() ) {
                     this.app.ui.showControls(target, true, null);
                     return true;
                  }
               }

               return false;
            }

            if( this.checkOverheat() ) {
               return true;
            }

            int ordinal = this.viewMode.ordinal();
            // Units show controls for ordinals 0 and 4, and for ordinals 1 and 3 only when
            // selected, provided the unit is online.
            if( ordinal == 0 || (ordinal != 1 && ordinal != 3 ? ordinal == 4 : this.selected) ) {
               Unit current = this.unit;
               if( current != null && current.online ) {
                  this.app.ui.showControls(current, true, null);
                  return true;
               }
            }
         }

         return false;
      }

      Log2.debug("long click cancelled " + view);
      this.longPressArmed = false;
      return false;
   }

   @Override
   public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
      if( this.active && !this.scrollLocked && this.rootView != null && !this.app.ui.hasOverlay() ) {
         // When the group page is open, the first scroll of a touch goes to the default handling
         // so the page can scroll.
         if( this.isGroupPageOpen() && this.allowScroll ) {
            this.allowScroll = false;
            return super.onScroll(event, event1, distanceX, distanceY);
         }

         this.longPressArmed = false;
         ColorSource2 target;
         DimmerView slider;
         if( !this.isAggregate ) {
            int ordinal = this.viewMode.ordinal();
            // View-mode ordinals 0 and 4 always drive the dimmer, 2 starts a drag, 1 and 3 drive
            // it only for selected units, and any other ordinal scrolls normally.
            if( ordinal != 0 && ordinal != 4 ) {
               if( ordinal == 2 ) {
                  this.startDrag();
                  return true;
               }

               if( ordinal != 1 && ordinal != 3 ) {
                  return super.onScroll(event, event1, distanceX, distanceY);
               }

               if( !this.selected ) {
                  return super.onScroll(event, event1, distanceX, distanceY);
               }
            }

            if( this.checkOverheat() ) {
               return false;
            }

            if( this.unit == null || !this.unit.online ) {
               return super.onScroll(event, event1, distanceX, distanceY);
            }

            // From here the dimmer owns the gesture: interactive is cleared, so onTouch forwards
            // moves to the dimmer until the finger lifts.
            this.interactive = false;
            this.dimmerView = this.app.ui.getDimmer();
            this.dimmerView.dispatchMotion(this.unit, event);
            slider = this.dimmerView;
            target = this.unit;
         } else {
            if( this.viewMode == ViewMode.UnitViewModeEdit ) {
               this.startDrag();
               return true;
            }

            // Aggregates drive the dimmer only in selection mode, with a cell and network access;
            // roots never do.
            if( !this.isSelectionMode() || this.cell == null || !this.hasNetworkAccess() || this.cellType == CellType.CellTypeRoot ) {
               return super.onScroll(event, event1, distanceX, distanceY);
            }

            target = this.getSelectionTarget(true);
            boolean allOffline = true;
            for (Unit member : target.getUnits()) {
               if( member.online ) {
                  allOffline = false;
                  break;
               }
            }

            // A target whose units are all offline is not dimmed.
            if( allOffline ) {
               return false;
            }

            this.interactive = false;
            this.dimmerView = this.app.ui.getDimmer();
            this.dimmerView.dispatchMotion(target, event);
            slider = this.dimmerView;
         }

         // The down event has already been sent to the dimmer, and the current scroll event
         // follows it so the slider starts from the right point.
         slider.dispatchMotion(target, event1);
         return true;
      }

      return false;
   }

   @Override
   @SuppressLint("ClickableViewAccessibility")
   public boolean onTouch(View view, MotionEvent event) {
      ViewGroup v = this.rootView;
      if( v == null ) {
         return false;
      }

      // Touches on the forwarded inner grid use that grid for intercept requests; otherwise the
      // root view is used.
      if( view instanceof ViewGroup ) {
         v = (ViewGroup)view;
      }

      // ACTION_DOWN stops the parent from intercepting, arms the long press and clears earlier
      // click suppression.
      if( event.getAction() == 0 ) {
         this.allowScroll = this.isGroupPageOpen();
         v.requestDisallowInterceptTouchEvent(true);
         this.longPressArmed = true;
         this.clickSuppressed = false;
      }

      if( event.getAction() == 1 ) {
         v.requestDisallowInterceptTouchEvent(false);
         this.longPressArmed = false;
      }

      // ACTION_CANCEL turns a pending suppression into a pending tap and closes any open dimmer
      // before passing the event to the detector.
      if( event.getAction() == 3 ) {
         v.requestDisallowInterceptTouchEvent(false);
         this.longPressArmed = false;
         this.pendingTap = this.clickSuppressed;
         this.clickSuppressed = false;
         if( this.dimmerView != null ) {
            this.app.ui.closeDimmer();
            this.dimmerView = null;
         }

         return this.gestureDetector != null && this.gestureDetector.onTouchEvent(event);
      }

      // While the dimmer owns the gesture, finger up or pointer up closes it and restores
      // interactive, and each move is forwarded with the cached selection.
      if( !this.interactive && this.dimmerView != null ) {
         if( event.getAction() == 1 || event.getAction() == 6 ) {
            this.interactive = true;
            this.longPressArmed = false;
            this.app.ui.closeDimmer();
            this.dimmerView = null;
            return true;
         }

         if( event.getAction() == 2 ) {
            this.dimmerView.dispatchMotion(this.getSelectionTarget(false), event);
            return true;
         }
      }

      return this.gestureDetector != null && this.gestureDetector.onTouchEvent(event);
   }

   /**
    * Picks the ColorSource2 a gesture acts on:
    */
   public final ColorSource2 getSelectionTarget(boolean refresh) {
      // Cell type ordinal 1 returns the unit and 4 returns the network's state tracker. Selected
      // cells outside root multi-select get the shared selection set, scene all-units cells get
      // the scene's units in this network, and anything else returns the cell or its network.
      int ordinal = this.cell.type.ordinal();
      if( ordinal != 1 ) {
         if( ordinal != 4 ) {
            if( this.selected && this.viewMode != ViewMode.UnitViewModeSelectMultipleFromRoot ) {
               UnitList selection = this.selectionSet;
               List<Unit> list;
               // With refresh false the cached list is reused, so dimmer moves do not walk the
               // children again.
               if( refresh || (list = this.cachedSelection) == null ) {
                  ArrayList<Unit> collected = new ArrayList<>();
                  list = collected;
                  // Only groups and roots collect units: direct children of type ordinal 1 and,
                  // inside children of ordinal 2, grandchildren that are units, each kept only if
                  // the grid page accepts it. Other cell types, or a missing grid page, give an
                  // empty list.
                  if( this.cellType == CellType.CellTypeGroup || this.cellType == CellType.CellTypeRoot ) {
                     for (Cell child : (ArrayList<Cell>)this.cell.getChildren()) {
                        int childOrdinal = child.type.ordinal();
                        if( childOrdinal != 1 ) {
                           if( childOrdinal != 2 ) {
                              continue;
                           }

                           for (Cell grandChild : (ArrayList<Cell>)child.getChildren()) {
                              if( grandChild.type == CellType.CellTypeUnit ) {
                                 FullScreenPage page = this.gridPage;
                                 if( page != null && page.acceptsCell(grandChild) ) {
                                    collected.add(grandChild.unit);
                                 }
                              }
                           }

                           continue;
                        }

                        FullScreenPage page = this.gridPage;
                        if( page != null && page.acceptsCell(child) ) {
                           collected.add(child.unit);
                        }
                     }
                  }

                  this.cachedSelection = list;
               }

               selection.units = list;
               return this.selectionSet;
            }

            Scene scene = this.scene;
            if( scene != null && this.cellType == CellType.CellTypeAllUnits ) {
               UnitList selection = this.selectionSet;
               List<Unit> units = scene.getUnits();
               if( this.cell != null ) {
                  ArrayList<Unit> filtered = new ArrayList<>();
                  for (Unit member : (ArrayList<Unit>)units) {
                     Network2 network = this.cell.network;
                     // Scene units controlled by another network are skipped; with no network on
                     // the cell every scene unit is kept.
                     if( network != null && member.controller != network ) {
                        continue;
                     }

                     filtered.add(member);
                  }

                  units = filtered;
               }

               selection.units = units;
               return this.selectionSet;
            }

            CellType type = this.cellType;
            if( type != CellType.CellTypeAllUnits && type != CellType.CellTypeRoot ) {
               return this.cell;
            } else {
               return this.cell.network;
            }
         }

         return this.cell.network.stateTracker;
      }

      return this.unit;
   }

   @Override
   public void onFixtureInfoChanged(FixtureInfo fixture) {
      if( this.rootView != null ) {
         Unit current = this.unit;
         // Reacts to a change of either the unit's fixture or its override; the label is rewritten
         // only when the name differs.
         if( current != null && (fixture == current.fixtureType || fixture == current.override) ) {
            this.updateImage();
            String shown = this.labelText.getText().toString();
            String name = this.unit.name();
            if( !Objects.equals(shown, name) ) {
               this.labelText.setText(this.unit.name());
            }

            this.refresh();
         }
      }

   }

   @Override
   public void onUnitRemoved(Unit unit) {
      if( this.rootView != null && unit == this.unit ) {
         // Only stops callbacks; the view keeps its binding until it is bound again.
         this.app.domain.removeListener(this);
      }

   }

   public boolean handleDrag(View group, DragEvent event, int action, float x, float y, boolean result) {
      Object draggedCell = UiUtils.getDragData(this.app, event);
      int changed = 0;
      // Only drags of cells over this view's own root are handled; anything else is logged and
      // refused.
      if( group == this.rootView && draggedCell instanceof Cell ) {
         if( this.gridPage != null ) {
            this.gridPage.setDragHighlight(false);
         }

         switch(action) {
         // ACTION_DRAG_STARTED blocks taps and repaints while the drag runs.
         case 1:
            this.interactive = false;
            break;
         // ACTION_DRAG_LOCATION marks this cell as a valid target with state 3 and as not valid
         // with state 4; the dragged cell itself is left unmarked.
         case 2:
            if( draggedCell != this.cell ) {
               UiUtils.setDragState(this.app, this.rootView, this.isDropTarget((Cell)draggedCell, x, y) ? 3 : 4);
            }

            return true;
         case 3: {
            this.dragging = true;
            Cell cell = (Cell)draggedCell;
            // ACTION_DROP on the center region regroups cells; a drop elsewhere reorders them
            // among the target's siblings.
            if( this.isDropTarget(cell, x, y) ) {
               Cell targetCell = this.cell;
               if( this.rootView != null && cell != targetCell ) {
                  if( targetCell.type == CellType.CellTypeUnit ) {
                     // Dropping a unit onto a unit creates a new group holding both
                     Cell parent = targetCell.parent;
                     // The new group takes the target's index, and the two units become its
                     // children 0 and 1 in their previous order.
                     Cell group1 = new Cell(targetCell.network, CellType.CellTypeGroup);
                     group1.moveTo(targetCell.index, true);
                     cell.setDetached(true);
                     targetCell.setDetached(true);
                     if( cell.index < targetCell.index ) {
                        cell.moveTo(0, true);
                        targetCell.moveTo(1, true);
                     } else {
                        targetCell.moveTo(0, true);
                        cell.moveTo(1, true);
                     }

                     group1.addChild(cell, true);
                     group1.addChild(targetCell, true);
                     group1.setLabel(UiUtils.getString(this.app, R.string.lamps_newGroup));
                     parent.addChild(group1, true);
                  } else {
                     cell.setDetached(true);
                     // Dropping on a group: a unit from before the group goes to index 0 and the
                     // existing children are renumbered from 1; a unit from after it goes to the
                     // group's next free index and the children are renumbered from 0.
                     int k = cell.index < targetCell.index ? 1 : 0;
                     if( k == 0 ) {
                        changed = targetCell.nextIndex();
                     }

                     cell.moveTo(changed, true);

                     for (Cell cell1 : (ArrayList<Cell>)targetCell.getChildren()) {
                        if( cell1.index != k ) {
                           cell1.moveTo(k, true);
                        }

                        k++;
                     }

                     targetCell.addChild(cell, true);
                  }

                  changed = 1;
               }

               return changed != 0;
            }

            Cell entity = (Cell)draggedCell;
            Cell targetCell = this.cell;
            if( this.rootView != null && targetCell != entity ) {
               // Siblings are first renumbered 0, 1, 2 and so on; the drop counts as a change if
               // that renumbering or the insertion moved anything.
               List<Cell> siblings = targetCell.parent.getChildren();
               boolean reindexed = false;
               int k = 0;

               for (Cell value : (ArrayList<Cell>)siblings) {
                  if( value.index != k ) {
                     value.moveTo(k, true);
                     reindexed = true;
                  }

                  ++k;
               }

               boolean inserted = UiUtils.insertInto(siblings, entity, targetCell);
               if( reindexed || inserted ) {
                  changed = 1;
               }
            }

            return changed != 0;
         }
         // ACTION_DRAG_ENDED restores the view; event 6 is dispatched only when the drop succeeded
         // on this cell. With no tag or no drop here it returns without clearing dragging.
         case 4:
            this.interactive = true;
            UiUtils.setDragState(this.app, this.rootView, 2);
            if( this.cellGrid.getTag() != null && this.dragging ) {
               if( result ) {
                  this.app.domain.dispatch(6, null);
               }

               this.cellGrid.setTag(null);
               break;
            }

            return true;
         // ACTION_DRAG_ENTERED and ACTION_DRAG_EXITED set states 1 and 2 on every cell except the
         // dragged one.
         case 5:
            if( draggedCell != this.cell ) {
               UiUtils.setDragState(this.app, this.rootView, 1);
            }

            return true;
         case 6:
            if( draggedCell != this.cell ) {
               UiUtils.setDragState(this.app, this.rootView, 2);
            }

            return true;
         default:
            return true;
         }

         this.dragging = false;
         return true;
      }

      Log2.debug(this + "got wrong onDrag");
      return false;
   }

   /**
    * True only for the same list object, or for two lists holding the same units by reference in
    * the same order; [a, b] against [b, a] is false, and a null against a non-null list is false.
    */
   public static boolean sameUnitList(Collection<Unit> data, List<Unit> sortedUnits) {
      if( data == sortedUnits ) {
         return true;
      }

      if( data != null && sortedUnits != null ) {
         if( data.size() != sortedUnits.size() ) {
            return false;
         }

         int idx = 0;
         for (Unit unit : data) {
            int next = idx + 1;
            if( unit != sortedUnits.get(idx) ) {
               return false;
            }

            idx = next;
         }

         return true;
      }

      return false;
   }

   public final View findCachedView(ViewGroup group, int id, View view) {
      // indexOfChild finds only direct children, so a cached view nested deeper is always looked
      // up again and raises needsRebind.
      if( view != null && group.indexOfChild(view) != -1 ) {
         return view;
      }

      this.needsRebind = true;
      return group.findViewById(id);
   }

   public final void selectChildUnit(Unit unit, boolean selected) {
      GridView grid = this.groupGrid;
      if( grid != null ) {
         FullScreenPage.GridAdapter adapter = (FullScreenPage.GridAdapter)grid.getAdapter();
         boolean anySelected = false;
         if( adapter != null ) {
            List<UnitView> views = adapter.getItems();
            if( views != null ) {
               for (UnitView child : views) {
                  // In single-select mode selecting one child clears all the others; afterwards
                  // this group counts as selected when any child is.
                  if( selected && this.viewMode == ViewMode.UnitViewModeSelectSingle ) {
                     child.selected = false;
                  }

                  if( child.unit == unit ) {
                     child.selected = selected;
                  }

                  if( !anySelected && child.selected ) {
                     anySelected = true;
                  }
               }
            }
         }

         this.selected = anySelected;
      }

   }

   public final void hideDeleteButton() {
      if( this.deleteButton != null ) {
         if( this.gridPage != null ) {
            this.applyButtonOffset();
            ViewGroup t1 = (ViewGroup)this.deleteButton.getParent();
            if( !this.reparentedGroups.contains(t1) ) {
               this.reparentedGroups.add(t1);
            }
         }

         // With a grid page the button stays invisible so its space is kept; without one it is
         // removed from the layout.
         this.deleteButton.setVisibility(this.gridPage != null ? View.INVISIBLE : View.GONE);
      }

   }

   public List<UnitView> getChildViews() {
      GridView grid = this.groupGrid;
      if( grid != null ) {
         FullScreenPage.GridAdapter adapter = (FullScreenPage.GridAdapter)grid.getAdapter();
         if( adapter != null ) {
            return adapter.getItems();
         }
      }

      return null;
   }

   @Override
   public List<Cell> getDevices() {
      // Only a bound group cell reports its children; every other case returns null.
      return this.rootView != null && this.cell != null && this.cellType == CellType.CellTypeGroup ? this.cell.getChildren() : null;
   }

   @Override
   public GridView getGrid() {
      return this.groupGrid;
   }

   public final boolean isGroupPageOpen() {
      // Open means the page exists and is currently visible.
      Fragment page = this.openGroupPage;
      return page != null && page.isVisible();
   }

   public final void setLevelAndPosition(boolean tint, int color, boolean hasLevel, float level, boolean hasPosition, float position, boolean animate) {
      if( tint ) {
         ((LayerDrawable)this.levelBar.getProgressDrawable().mutate()).getDrawable(1)
               .setColorFilter(new LightingColorFilter(0, color));
      }

      if( hasLevel ) {
         // Level is in 0 to 1 and maps to percent; 0.374 gives round(37.4) = 37. The animated path
         // runs over 500 ms and is skipped when the bar already shows that value.
         int progress = Math.round(level * 100.0F);
         if( this.levelBar.getProgress() != progress ) {
            if( animate ) {
               this.levelAnimator.setIntValues(progress);
               this.levelAnimator.setDuration(500L);
               this.levelAnimator.start();
            } else {
               this.levelBar.setProgress(progress);
            }
         }
      }

      if( hasPosition ) {
         // Centers the pin on the position along the bar; position 0.5, bar height 100, bar Y 20
         // and pin height 10 give 50 + 20 - 5 = 65.
         float pos = position * this.verticalBar.getHeight() + this.verticalBar.getY() - this.verticalPin.getHeight() / 2.0F;
         if( pos != this.verticalPin.getY() ) {
            if( animate ) {
               this.pinAnimator.setFloatValues(pos);
               this.pinAnimator.setDuration(500L);
               this.pinAnimator.start();
            } else {
               this.verticalPin.setY(pos);
            }
         }
      }

   }

   public final boolean isEditable() {
      // Groups can always be edited; units only when their device allows it.
      return this.unit != null && this.unit.getOrCreateDevice() != null && this.unit.getOrCreateDevice().canEdit() || this.cellType == CellType.CellTypeGroup;
   }

   public void setScrollLocked(boolean locked) {
      if( this.scrollLocked != locked ) {
         // Locking takes effect only while a long press is armed, and every change of state
         // disarms the long press.
         this.scrollLocked = locked && this.longPressArmed;
         this.longPressArmed = false;
      }

   }

   @Override
   public void onSceneStateChanged(Scene scene) {
      // In multi-select mode a unit's selection follows whether the scene contains it, and the
      // view repaints only when that changes.
      if( this.rootView != null && this.scene == scene && this.viewMode == ViewMode.UnitViewModeSelectMultiple && this.unit != null ) {
         boolean diff = scene.containsUnit(this.unit);
         if( this.selected != diff ) {
            this.selected = diff;
            this.refreshView(false);
         }
      }

   }

   public final void showDeleteButton() {
      if( this.deleteButton != null ) {
         if( this.gridPage != null ) {
            this.applyButtonOffset();
            ViewGroup t1 = (ViewGroup)this.deleteButton.getParent();
            if( !this.reparentedGroups.contains(t1) ) {
               this.reparentedGroups.add(t1);
            }

            this.iconShown = true;
         }

         // Without a grid page the button stays removed even when asked to show.
         this.deleteButton.setVisibility(this.gridPage != null ? View.VISIBLE : View.GONE);
         // On releases starting with "5", the button is raised so it draws above its siblings.
         if( this.gridPage != null && Build.VERSION.RELEASE.startsWith("5") ) {
            this.deleteButton.bringToFront();
         }

      }
   }

   @Override
   public Scene getHeader() {
      return this.scene;
   }

   @Override
   public void onNetworkChanged(Network2 network) {
      this.refresh();
   }

   public final boolean isSelectionMode() {
      boolean retValue;
      // Selection mode holds in normal mode, for groups in root multi-select, for the all-units
      // cell of a scene, and for selected groups and roots.
      if( this.viewMode == ViewMode.UnitViewModeNormal || this.viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot && this.cellType == CellType.CellTypeGroup || this.scene != null && this.cellType == CellType.CellTypeAllUnits || (this.cellType == CellType.CellTypeGroup || this.cellType == CellType.CellTypeRoot) && this.selected ) {
         retValue = true;
      } else {
         retValue = false;
      }

      return retValue;
   }

   @Override
   public Casa getActivity() {
      return this.app;
   }

   @Override
   public void onUnitStateChanged(Unit unit) {
      if( this.rootView != null ) {
         if( unit == this.unit ) {
            // A unit cell refreshes for its own unit; an aggregate refreshes when the changed unit
            // is in its list.
            this.refresh();
         } else if( this.isAggregate && this.unitList != null && this.unitList.contains(unit) ) {
            this.refresh();
         }

         if( this.isAggregate && this.cellType == CellType.CellTypeRoot && this.scene != null ) {
            Log2.debug(this + " unitStateWasChanged " + unit);
         }
      }

   }

   @Override
   public int getMode() {
      return -1;
   }

   @Override
   public boolean isSelected(Cell cell) {
      return this.cell == cell && this.selected;
   }

   @Override
   public ViewMode getSettings() {
      return this.viewMode;
   }

   @Override
   public GridStyle getAdapter() {
      return this.host;
   }

   @Override
   public boolean onDrag(View v, DragEvent event) {
      return this.handleDrag(v, event, event.getAction(), event.getX(), event.getY(), event.getResult());
   }

   @Override
   public void onLongPress(MotionEvent event) {
      Log2.debug(this + "onLongPress " + this.longPressArmed);
      // When an armed long press is not consumed by onLongClick, it is handled as a click.
      if( this.rootView != null && this.longPressArmed && !this.onLongClick(this.rootView) ) {
         this.onClick(this.rootView);
      }

      super.onLongPress(event);
   }

   @Override
   public boolean onSingleTapConfirmed(MotionEvent event) {
      Log2.debug(this + "onSingleTapConfirmed ");
      // Confirms a tap once no double tap followed; the click runs only if onSingleTapUp left a
      // pending tap.
      this.longPressArmed = false;
      if( this.pendingTap ) {
         this.pendingTap = false;
         this.onClick(this.rootView);
      }

      return true;
   }

   @Override
   public boolean onSingleTapUp(MotionEvent event) {
      Log2.debug(this + "onSingleTapUp");
      this.longPressArmed = false;
      // The click is deferred to onSingleTapConfirmed, so a double tap can still cancel it.
      this.pendingTap = true;
      return true;
   }

   @Override
   public void onUnitChanged(Unit unit) {
      Log2.debug(this + "unitWasChanged");
      this.hideSliderIfDone();
      // Label, image and state are refreshed only while no gesture owns the view.
      if( this.rootView != null && unit == this.unit && this.interactive ) {
         this.labelText.setText(this.unit.name());
         this.updateImage();
         this.refresh();
      }

   }

   @Override
   public FullScreenPage getController() {
      return null;
   }

   @Override
   public void setMode(int a) {
   }

   @Override
   public String toString() {
      // Debug text names the cell kind with the hash code and, for groups, roots and units, the
      // cell label.
      if( this.isAggregate ) {
         if( this.cellType == CellType.CellTypeAllUnits ) {
            return "AllUnitsView(" + this.hashCode() + "): ";
         } else if( this.cellType == CellType.CellTypeNearbyUnits ) {
            return "NearestView(" + this.hashCode() + "): ";
         } else if( this.cellType == CellType.CellTypeGroup ) {
            return "Group(" + this.hashCode() + ", " + this.getCellLabel() + "): ";
         } else if( this.cellType == CellType.CellTypeRoot ) {
            return "Network(" + this.hashCode() + ", " + this.getCellLabel() + "): ";
         }
      }

      return "UnitView(" + this.hashCode() + ", " + this.getCellLabel() + "): ";
   }

   @Override
   public void onGroupUnitChanged(Unit unit) {
      if( this.rootView != null && unit == this.unit ) {
         this.refresh();
      }

   }

   public final void clearGrid(boolean isMain) {
      if( this.groupGrid != null ) {
         FullScreenPage.GridAdapter adapter = (FullScreenPage.GridAdapter)this.groupGrid.getAdapter();
         if( adapter != null ) {
            // isMain chooses whether the adapter recycles or releases its items; the grid is then
            // emptied, hidden and forgotten together with the open group page.
            if( isMain ) {
               adapter.recycleItems();
            } else {
               adapter.releaseItems();
            }
         }

         this.groupGrid.setAdapter(null);
         this.groupGrid.invalidateViews();
         this.groupGrid.setVisibility(View.GONE);
         this.groupGrid = null;
         this.openGroupPage = null;
      }

   }

   public void applyViewMode(ViewMode mode) {
      // The mode is stored even when no view is bound, so the next bind compares against it.
      this.viewMode = mode;
      if( this.rootView == null ) {
         return;
      }

      this.dispatchUnitEvent();
      float dimmed = 0.33F;
      if( this.isAggregate ) {
         // Aggregates are dimmed in root multi-select mode; otherwise they are fully opaque for
         // the all-units cell, in normal or edit mode, or when selected.
         this.rootView.setAlpha(mode != ViewMode.UnitViewModeSelectMultipleFromRoot && (this.cellType == CellType.CellTypeAllUnits || mode == ViewMode.UnitViewModeNormal || mode == ViewMode.UnitViewModeEdit || this.selected) ? 1.0F : dimmed);
         if( this.groupGrid != null ) {
            FullScreenPage.GridAdapter adapter = (FullScreenPage.GridAdapter)this.groupGrid.getAdapter();
            if( adapter != null ) {
               List<UnitView> childViews = adapter.getItems();
               if( childViews != null ) {
                  // Child views in the inner grid follow the group's mode.
                  for (UnitView childView : childViews) {
                     childView.applyViewMode(this.viewMode);
                  }
               }
            }
         }

         // Groups in root multi-select or edit mode, and roots in edit mode or selected in
         // multi-select mode, are fully opaque and show the delete button.
         if( this.cellType == CellType.CellTypeGroup && (mode == ViewMode.UnitViewModeSelectMultipleFromRoot || mode == ViewMode.UnitViewModeEdit) || this.cellType == CellType.CellTypeRoot && (mode == ViewMode.UnitViewModeEdit || mode == ViewMode.UnitViewModeSelectMultiple && this.selected) ) {
            this.rootView.setAlpha(1.0F);
            this.showDeleteButton();
         } else {
            this.hideDeleteButton();
         }
      } else {
         // Units by mode ordinal: 0 shows fully and deselects; 1 dims unselected units and makes
         // only selected ones active; 2 shows fully, offers delete when editable and deselects; 3
         // and 4 dim unselected units and offer delete when selected. Other ordinals change
         // nothing here.
         int ordinal = mode.ordinal();
         if( ordinal != 0 ) {
            if( ordinal == 1 ) {
               this.hideDeleteButton();
               this.rootView.setAlpha(this.selected ? 1.0F : dimmed);
               this.active = this.selected;
            } else if( ordinal != 2 ) {
               if( ordinal == 3 || ordinal == 4 ) {
                  if( !this.selected && (this.cellType != CellType.CellTypeGroup || mode != ViewMode.UnitViewModeSelectMultipleFromRoot) ) {
                     this.hideDeleteButton();
                  } else {
                     this.showDeleteButton();
                  }

                  this.active = true;
                  this.rootView.setAlpha(this.selected ? 1.0F : dimmed);
               }
            } else {
               this.active = true;
               this.rootView.setAlpha(1.0F);
               if( this.isEditable() ) {
                  this.showDeleteButton();
               } else {
                  this.hideDeleteButton();
               }

               this.selected = false;
            }
         } else {
            this.hideDeleteButton();
            this.active = true;
            this.rootView.setAlpha(1.0F);
            this.selected = false;
         }
      }

      // Only normal mode repaints here; refreshView calls back into this method only in other
      // modes, so the two never loop.
      if( this.viewMode == ViewMode.UnitViewModeNormal ) {
         this.refreshView(false);
      }

   }

}
