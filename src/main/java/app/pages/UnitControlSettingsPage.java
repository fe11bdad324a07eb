/*
 * Shows and edits one control action of a unit as a popover page, with a type row and one row per
 * parameter of the action's type. configure stores the unit, the object returned by
 * action.getOrigin() as workingAction and the passed action as originalAction; onPopupLayout then
 * builds the rows from workingAction, so configure has to have run first. Tapping a row opens a
 * picker page (type list, interval, unit grid or scene list) whose callback writes the picked
 * value into workingAction and calls updateChangedFlag. That method recomputes changed and
 * refreshes the Done entry. Done assigns an id, closes the page and reports through
 * completionListener; Back only closes.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.bluetooth.device.BluetoothGateway;
import app.bluetooth.device.BooleanCallback;
import app.control.ActionParameter;
import app.control.BitmapSource;
import app.control.ControlAction;
import app.control.ControlActionType;
import app.control.Unit;
import app.control.Scene;
import app.control.ScenePreset;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class UnitControlSettingsPage extends Popover 
{
    /**
     * Index 0 of each of the five rows of controlTypesByCategory holds ControlActionTypeNone.
     */
    public static final int DEFAULT_TYPE_INDEX = 0;
    
    // List of available types per category
    public final ControlActionType[][] controlTypesByCategory =
        new ControlActionType[][]
    {
        { ControlActionType.ControlActionTypeNone,
          null,
          ControlActionType.ControlActionTypeDimAndSave,
          ControlActionType.ControlActionTypeCycleModes,
          null,
          ControlActionType.ControlActionTypeControlScenes,
          ControlActionType.ControlActionTypeCycleScenes,
          ControlActionType.ControlActionTypeActiveStandby,
          ControlActionType.ControlActionTypeEmergency,
          null,
          ControlActionType.ControlActionTypePresence,
          ControlActionType.ControlActionTypePresenceAndAbsence,
          ControlActionType.ControlActionTypeAbsence,
          null,
          ControlActionType.ControlActionTypeResumeAutomationGroup,
          ControlActionType.ControlActionTypeResumeAutomationNetwork          
        },
        { ControlActionType.ControlActionTypeNone,
          null, 
          ControlActionType.ControlActionTypeControlUnit,
          ControlActionType.ControlActionTypeControlUnitElement,
          ControlActionType.ControlActionTypeControlGroup,
          ControlActionType.ControlActionTypeControlScene,
          ControlActionType.ControlActionTypeControlNetwork,          
          null, 
          ControlActionType.ControlActionTypeControlUnitTemperature,
          ControlActionType.ControlActionTypeControlGroupColorTemperature,
          ControlActionType.ControlActionTypeControlNetworkColorTemperature,        
          null, 
          ControlActionType.ControlActionTypeCycleScenes,
          ControlActionType.ControlActionTypeActiveStandby,      
          null, 
          ControlActionType.ControlActionTypePresence,
          ControlActionType.ControlActionTypePresenceAndAbsence,
          ControlActionType.ControlActionTypeAbsence,
          null, 
          ControlActionType.ControlActionTypeResumeAutomationGroup,
          ControlActionType.ControlActionTypeResumeAutomationNetwork,
          null,
          ControlActionType.ControlActionTypeCycleModes
        },
        { ControlActionType.ControlActionTypeNone,
          null,
          ControlActionType.ControlActionTypePresence,
          ControlActionType.ControlActionTypePresenceAndAbsence,
          ControlActionType.ControlActionTypeAbsence,
          null, 
          ControlActionType.ControlActionTypeResumeAutomationGroup,
          ControlActionType.ControlActionTypeResumeAutomationNetwork          
        },
        { ControlActionType.ControlActionTypeNone,
          null, 
          ControlActionType.ControlActionTypeControlUnit,
          ControlActionType.ControlActionTypeControlUnitElement,
          ControlActionType.ControlActionTypeControlGroup,
          ControlActionType.ControlActionTypeControlScene,
          ControlActionType.ControlActionTypeControlNetwork,          
          null, 
          ControlActionType.ControlActionTypeControlUnitTemperature,
          ControlActionType.ControlActionTypeControlGroupColorTemperature,
          ControlActionType.ControlActionTypeControlNetworkColorTemperature,        
          null, 
          ControlActionType.ControlActionTypeCycleScenes,
          ControlActionType.ControlActionTypeActiveStandby,      
          null, 
          ControlActionType.ControlActionTypeResumeAutomationGroup,
          ControlActionType.ControlActionTypeResumeAutomationNetwork,
          null,
          ControlActionType.ControlActionTypeCycleModes
        },
        { ControlActionType.ControlActionTypeNone,
          null,          
          ControlActionType.ControlActionTypeControlUnit,
          ControlActionType.ControlActionTypeControlUnitElement,
          ControlActionType.ControlActionTypeControlGroup,
          ControlActionType.ControlActionTypeControlScene,
          ControlActionType.ControlActionTypeControlNetwork,          
          null,   
          ControlActionType.ControlActionTypeResumeAutomationGroup,
          ControlActionType.ControlActionTypeResumeAutomationNetwork
        },
    };
    
    
    /*
     * POPOVER CALLBACKS
     * 
     */
    
    @Override
    public String toString() 
    {
        // Appends the working action so the debug line in createChildView shows which action the
        // page edits.
        return super.toString() + 
            "{control=" + workingAction + "} ";
    }

    /**
     * Sets up the action bar only when the base class reports that navigation was updated, and
     * passes that result on unchanged.
     */
    @Override
    public boolean updateNavigation(boolean animated) 
    {
        if (super.updateNavigation(animated))
        {                     
            final ActionBarHelper actionBar = getActionBarController();
            if (actionBar!=null)
            {
                // A title passed to configure wins; without one the title is formatted from
                // unitIndex and actionIndex.
                actionBar.setTitleText(title!=null?title:UiUtils.formatTitle(Casa.instance,unitIndex,actionIndex));

                // The bar's actions are reset before the Back and Done entries are set again, so
                // entries from an earlier state are not kept.
                actionBar.resetActions(false, this);
                
                // The "back" tag given here is the tag that onClick compares against to close the
                // page.
                actionBar.setLeftText(UiUtils.getString(Casa.instance,R.string.btn_back), 
                    "back", 
                    UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), 
                    this, 
                    true);                      
                
            }
            
            // Done is set after the left entry so its state reflects the current changed flag.
            updateDoneButton();            
            
            return true;
        }

        return false;
    }

    /**
     * Decides whether Done is offered. It starts from whether the working action differs from the
     * original, then withdraws that if any parameter of the new type is null or an empty list.
     * Example: switching to a type with one list parameter and nothing picked yet leaves changed
     * false. An exception restores it for a type switch to ControlUnit, or to
     * ControlUnitTemperature when network.getLevelBounds(null) is true.
     */
    public void updateChangedFlag()
    {
        // Relies on ControlAction's equals; Objects.equals also gives true when both are null.
        changed = !Objects.equals(originalAction,workingAction);
        if (changed)
        {
            // The parameter list belongs to the action type, so it changes whenever the type is
            // switched.
            final ActionParameter[] parameters = workingAction.getType().parameters;
            if (parameters!=null&&parameters.length>0)
                for (ActionParameter parameter : parameters)
                {
                    Object value = workingAction.getProperty(parameter);
                    // A missing value and an empty list both count as incomplete; one such
                    // parameter is enough to stop the loop.
                    if (value==null || 
                            (value instanceof List && ((List)value).isEmpty()))
                    {
                        // If the parameter data type is list, it must not be empty
                        changed = false;
                        break;
                    }
                }
            // Reached only after the loop has cleared changed, and only for a genuine type switch.
            // For these two types a missing parameter still counts as a change.
            if (!changed && 
                workingAction.getType()!=originalAction.getType() &&
                (workingAction.getType()==ControlActionType.ControlActionTypeControlUnit || 
                 ((workingAction.getType()==ControlActionType.ControlActionTypeControlUnitTemperature) && network.getLevelBounds(null))))
            {
                changed = true;
            }
        }
    
        // Runs on every path so the Done entry always matches the final value of changed.
        updateDoneButton();
    }
    
    /**
     * The last argument passes changed, so the Done entry follows the flag; the left entry in
     * updateNavigation passes true instead. onClick recognises the "done" tag given here.
     */
    public final void updateDoneButton()
    {
        final ActionBarHelper actionBar = getActionBarController();
        if (actionBar!=null)            
            actionBar.setRightText(UiUtils.getString(Casa.instance,veldenia.sylvania.R.string.btn_done_android), 
                "done", 
                null, 
                this, 
                changed);
    }
    
    // Configuration data

    public Unit        network;
    /**
     * The copy that every picker callback edits; it is compared with originalAction to set
     * changed.
     */
    public ControlAction    workingAction;
    /**
     * The action handed to configure; it is read for comparison and to detect a switch away from
     * Emergency on Done.
     */
    public ControlAction    originalAction;
    /**
     * Used in the fallback title and passed to the type page as its unitId.
     */
    public int              unitIndex;
    /**
     * True only when the working action differs from the original and is complete, or matches the
     * exception in updateChangedFlag.
     */
    public boolean          changed;
    public String           title;
    /**
     * Selects the row of controlTypesByCategory and the description and icon indexes in
     * bindControlTypeRow. It must be 0 to 4, because the array has five rows.
     */
    public int              categoryIndex;
    /**
     * Copied into workingAction.index by configure and used in the fallback title.
     */
    public int              actionIndex;

    /**
     * Called with true after Done; Back closes the page without calling it.
     */
    public BooleanCallback completionListener;

    /**
     * Must be called before the page is laid out. It resets changed so Done starts in the
     * unchanged state.
     */
    public void configure(final Unit network, final ControlAction action, final int actionIndex, int unitIndex, String title, final int categoryIndex)
    {
        // Create a clone of the action, so that we can track changes
        this.network = network;
        this.actionIndex = actionIndex;
        // The working action is the object returned by getOrigin, and the action passed in becomes
        // the reference for change tracking.
        this.workingAction = action.getOrigin();
        this.originalAction = action;   
        
        this.unitIndex = unitIndex;
        this.title = title;
        this.categoryIndex = categoryIndex;
        
        // A freshly configured page has nothing to save until a picker or toggle edits
        // workingAction.
        this.changed = false;
        
        // Only the working action gets the index; the original keeps whatever index it had.
        if (workingAction!=null)
            workingAction.index = actionIndex;
    }

    // Scroll container
    public ViewGroup pageContainer;

    /**
     * Builds the scroll view only; the rows are added later by onPopupLayout into pageContainer.
     */
    @Override
    public View createChildView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    { 
        Log2.debug(this+"onCreateView");
        
        // Create scroll view
        final ScrollView view = UiUtils.inflateScrollView(Casa.instance, inflater, container, R.layout.unit_control_settings_page, true);
        
        // And find the container inside
        pageContainer = (ViewGroup)view.getChildAt(0);
                
        return view;
    }    
    
    @SuppressLint("InflateParams")
    @Override public void onPopupLayout() 
    {                       
        // Layout can run before createChildView has set the container; in that case there is
        // nothing to fill yet.
        if (pageContainer==null)
            return;
        
        // Setup background 
        pageContainer.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
                
        // Inflate the selection list header
        View controlTypeView = pageContainer.findViewById(R.id.unit_control_type);        
        // The type row is inflated only on the first layout pass; later passes find it by id and
        // reuse it, so repeated layouts do not add duplicate rows.
        if (controlTypeView==null)
        { 
            final LayoutInflater inflater = Casa.instance.getLayoutInflater();
            final View headerView = inflater.inflate(R.layout.unit_control_type, null);
            // Inserted at child position 2 of the container, which places it by the order of the
            // views in the page layout.
            pageContainer.addView(headerView, 2);
            controlTypeView = headerView.findViewById(R.id.unit_control_type);
            // onClick recognises this row by its id unit_control_type and opens the type picker.
            controlTypeView.setOnClickListener(this);
            Casa.instance.ui.applyFilterTo(controlTypeView.findViewById(R.id.unit_control_type_icon), true, false);
        }
        
        // Set title & info
        bindControlTypeRow(Casa.instance, controlTypeView, workingAction.getType(),categoryIndex,null, true);
                
        // Populate parameter list         
        ViewGroup parameterContainer = pageContainer.findViewById(R.id.parameter_container);        
        // Parameter rows are rebuilt from scratch on each pass, so after a type change only the
        // new type's parameters appear.
        parameterContainer.removeAllViews();
        final ActionParameter[] availableParameters =  workingAction.getType().parameters;
        if (availableParameters!=null&&availableParameters.length>0)
            for (final ActionParameter param : availableParameters)
            {
                // Check applicability of parameter to this action (below protocol version 3)
                if (network.controller.protocolVersion<3)
                {                 
                    // Controllers below protocol version 3 get no IncludeOffUnits row for
                    // CycleScenes; every other parameter is shown.
                    if (workingAction.getType()==ControlActionType.ControlActionTypeCycleScenes && 
                        param==ActionParameter.ActionParameterIncludeOffUnits)
                    {
                        continue;
                    }
                }
                
                // sortOrder is used two ways. As sortOrder - 1 it picks the switch case, and as
                // a raw value it is compared with 10, 4 and 3 further down. Changing sortOrder
                // values affects both.
                final int paramType = param.sortOrder;
                
                // Inflate parameter view
                final LayoutInflater inflater = Casa.instance.getLayoutInflater();
                // Inflated without a parent; the whole inflated view is added to
                // parameterContainer at the end of the loop.
                final View inflatedView = inflater.inflate(R.layout.action_parameter, null);
                final View parameterView = inflatedView.findViewById(R.id.action_parameter);
                // The tag lets onClick tell parameter rows from the type row and recover the
                // parameter from the clicked view.
                parameterView.setTag(param);
                parameterView.setOnClickListener(this);
                
                // Get subviews
                final ImageView icon = (ImageView) inflatedView.findViewById(R.id.action_parameter_icon);                
                final TextView  titleView = (TextView) inflatedView.findViewById(R.id.action_parameter_title);
                final TextView  detailView = (TextView) inflatedView.findViewById(R.id.action_parameter_detail);
                final TextView  detailViewCont = (TextView) inflatedView.findViewById(R.id.action_parameter_detail2);
                final TextView  infoView = (TextView) inflatedView.findViewById(R.id.action_parameter_info);
                final ToggleButton toggle = (ToggleButton) inflatedView.findViewById(R.id.action_parameter_toggle);
                final ImageView arrow = (ImageView) inflatedView.findViewById(R.id.action_parameter_arrow);
                
                // Setup title and info
                titleView.setText(param.titleResId);                
                icon.setImageDrawable(UiUtils.getDrawable(Casa.instance, param.iconResId));
                Casa.instance.ui.applyFilterTo(icon, true, false);
                // A parameter without an info resource (id 0 or less) has its info line hidden
                // instead of left empty.
                if (param.infoResId>0)
                    infoView.setText(param.infoResId);
                else
                    infoView.setVisibility(View.GONE);
                
                // Format value        
                Object value = workingAction.getProperty(param);
                
                String label = null;
                String contlabel = null;
                // A null value leaves both labels null, so both detail lines are hidden.
                if (value!=null)
                    // Zero-based parameter kind
                    switch (paramType - 1)
                    {
                        // sortOrder 1, 2 and 4 hold a single BitmapSource, shown by its name.
                        case 0:
                        case 1:
                        case 3:
                            label = ((BitmapSource)value).name();
                            break;
                        // sortOrder 3 is shown through the value's toString.
                        case 2:
                            label = value.toString();
                            break;
                        // sortOrder 5, 6 and 7 hold a collection, whose joined names go on the
                        // second detail line.
                        case 4:
                        case 5:
                        case 6:
                            contlabel = Scene.joinNames((Iterable)value);
                            break;
                        // sortOrder 8 holds a duration as an Integer, formatted by
                        // ControlAction.formatDuration.
                        case 7:
                            label = ControlAction.formatDuration((Integer)workingAction.getProperty(param));
                            break;
                        // sortOrder 9 treats 0 as switched off and shows the disabled text. Any
                        // other number, for example 90, is formatted as a duration. sortOrder 10
                        // has no case here and gets no label.
                        case 8:
                            int timeoutAutoOff = (Integer)workingAction.getProperty(param);
                            if (timeoutAutoOff == 0)
                                label = UiUtils.getString(Casa.instance,R.string.config_param_switchOffDelay_disabled);
                            else
                                label = ControlAction.formatDuration(timeoutAutoOff);
                            break;
                    }
                                
                // Decide how to populate detail
                if (label==null||label.isEmpty())
                    detailView.setVisibility(View.GONE);
                else
                {
                    detailView.setVisibility(View.VISIBLE);
                    detailView.setText(label);
                }
                // The second detail line is used only by the list kinds, so it is hidden for every
                // other row.
                if (contlabel==null||contlabel.isEmpty())
                    detailViewCont.setVisibility(View.GONE);
                else
                {
                    detailViewCont.setVisibility(View.VISIBLE);
                    detailViewCont.setText(contlabel);
                }
                    
                // Show either arrow or toggle button
                if (paramType==10)
                {
                    // Only sortOrder 10 rows get a toggle, and their value is unboxed as a
                    // Boolean. The arrow is hidden because the toggle itself is the control.
                    arrow.setVisibility(View.GONE);
                    toggle.setVisibility(View.VISIBLE);
                    toggle.setChecked((Boolean)value);
                    // The listener keeps the row view so it can reset the toggle from the stored
                    // property after writing it.
                    toggle.setOnCheckedChangeListener(new ParameterToggleListener(this,param,parameterView));
                }
                else
                {
                    // All other kinds keep the arrow and open a picker when tapped.
                    toggle.setVisibility(View.GONE);
                }
                
                // Register
                if (inflatedView!=null)
                    parameterContainer.addView(inflatedView);
            }    
    }
    
    
    /**
     * Writes a toggle change into the working action and refreshes the changed flag.
     */
    private class ParameterToggleListener implements CompoundButton.OnCheckedChangeListener
    {
        private final ActionParameter parameter;
        private final View parameterView;
        private final UnitControlSettingsPage panel;

        ParameterToggleListener(final UnitControlSettingsPage panel, final ActionParameter parameter, final View parameterView)
        {
            this.panel=panel;
            this.parameter=parameter;
            this.parameterView=parameterView;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
        {
            // Writes only when the stored value is missing or differs from the new state. This
            // matters because onClick flips the property before calling setChecked, and the
            // resulting callback must then do nothing.
            if (panel.workingAction.getProperty(parameter)==null || isChecked!=(Boolean)panel.workingAction.getProperty(parameter))            
            {
                panel.workingAction.setProperty(parameter, isChecked);                
                panel.updateChangedFlag();

                final ToggleButton toggle = (ToggleButton) parameterView.findViewById(R.id.action_parameter_toggle);                
                // The toggle is set back from the stored property. setChecked notifies the
                // listener only when the state actually changes, so this does not recurse.
                toggle.setChecked((Boolean)
                    panel.workingAction.getProperty(parameter));
            }
        }
    }

    /**
     * Fills a type row with the title, description and icon for a category. Descriptions use index
     * 1 for category 4; icons use index 1 for categories 3 and 4. Example: category 3 takes
     * description [3] and icon [1].
     */
    public static void bindControlTypeRow(final Casa owner,
            final View typeView,
            final ControlActionType type,
            int category,
            final ControlActionType selectedType,
            boolean red) 
    {
        // findViewById returns the view itself when its id matches, so both the row and a parent
        // holding it are accepted.
        final View view = typeView.findViewById(R.id.unit_control_type);
        
        final Resources resources = owner.getResources();
        final TextView titleText = (TextView) view.findViewById(R.id.unit_control_type_title);
        titleText.setText(type.getTitle(category));
        final TextView infoText = (TextView) view.findViewById(R.id.unit_control_type_info);
        infoText.setText(type.descriptions[category==4?1:category]);
        
        final ImageView iconImage = (ImageView) view.findViewById(R.id.unit_control_type_icon);

        iconImage.setImageDrawable(
            UiUtils.getDrawable
            (
                resources, 
                type.iconResIds[category==3?1:category==4?1:category]));
        owner.ui.applyFilterTo(iconImage, true, false);
                
        // A null selectedType leaves the mark untouched. Otherwise the check mark is shown only
        // for the selected type, and other rows have their mark cleared.
        if (selectedType!=null)        
        {
            final ImageView mark = (ImageView) view.findViewById(R.id.unit_control_type_mark);
            
            // mutate() gives this drawable its own state, so the highlight filter does not tint
            // other uses of the same resource.
            Drawable d = selectedType == type ? 
                UiUtils.getDrawable
                (
                    resources, 
                    R.drawable.icon_checked).mutate() : null;
    
            if (d!=null)
                d.setColorFilter(UiUtils.highlightFilter);
    
            mark.setImageDrawable(d);
        }
        
        // Passing false dims the title, description and icon to half opacity.
        if (red==false)
        {
            titleText.setAlpha(0.5f);
            infoText.setAlpha(0.5f);
            iconImage.setAlpha(0.5f);
        }        
    }
    
    
    
    /**
     * Base callback that only remembers the parameter; its own onValue does nothing.
     */
    class IndexListener implements IntegerCallback
    {
        protected final ActionParameter parameter;

        IndexListener(final ActionParameter parameter) 
        {
            this.parameter=parameter;
        }

        @Override
        public void onValue(final int index)
        {
        }
    }

    class ValueChangeHandler extends IndexListener
    {
        ValueChangeHandler(final ActionParameter parameter)
        {
            super(parameter);
        }

        @Override
        public void onValue(final int value)
        {
            // Unboxes the stored Integer and writes the new value only when it differs, so an
            // unchanged pick does not recompute the flag.
            if ((Integer)workingAction.getProperty(parameter)!=value)
            {
                workingAction.setProperty(parameter, value);
                updateChangedFlag();
            }
        }
    }

    class DelayChangeHandler extends IndexListener
    {
        DelayChangeHandler(final ActionParameter parameter)
        {
            super(parameter);
        }
    
        @Override
        public void onValue(final int value)
        {
            // Same rule as ValueChangeHandler: only a different value is stored and triggers
            // updateChangedFlag.
            if ((Integer)workingAction.getProperty(parameter)!=value)
            {
                workingAction.setProperty(parameter, value);
                updateChangedFlag();
            }
        }
    }

    /**
     * Receives the scene picker's result. selectionMode is the mode the picker was opened with, so
     * single picks can be unwrapped.
     */
    class SceneSelectionListener implements ListCallback 
    {    
        private final int selectionMode;
        private final ActionParameter parameter;
    
        SceneSelectionListener(final ActionParameter parameter, final int selectionMode)
        {
            this.parameter= parameter;
            this.selectionMode= selectionMode;
        }
    
        @Override
        @SuppressWarnings({"rawtypes","unchecked"})
        public void onSelected(final List picked)
        {
            // The picker hands a list; the single-selection mode's pick is its one item.
            final Object object = selectionMode == 1 && picked.size() == 1 ? picked.get(0) : picked;
            // Any other result type is ignored.
            if (object instanceof BitmapSource||object instanceof List)
            {
                // Finds the current value to compare with. sortOrder 1, 3 and 4 store a single
                // source; sortOrder 5 to 7 compare against the first item of the stored list.
                // Other kinds leave original null.
                int paramType = parameter.sortOrder;
                BitmapSource original = null;
                switch (paramType - 1)
                {
                    case 0:
                    case 2:
                    case 3:
                        original = (BitmapSource)workingAction.getProperty(parameter);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        List list = (List)workingAction.getProperty(parameter);
                        if (list!=null&&!list.isEmpty())
                            original = (BitmapSource)list.get(0);
                        break;
                }
                
                // The pick is stored, and the flag recomputed, only when Objects.equals finds it
                // differs from original.
                if (!Objects.equals(original,object))
                {
                    workingAction.setProperty(parameter, object);
                    updateChangedFlag();                    
                }
            }
        }
    }

    /**
     * Handles the Back and Done entries, the type row and the parameter rows, told apart by tag or
     * id.
     */
    @Override
    public void onClick(final View view)
    {
        if (view.getTag()=="back")
        {
            // Closes without touching the working action or calling completionListener.
            UiUtils.closePage(Casa.instance, parentPopover, this);
            return;
        }        
        
        // Done assigns the working action an id from the network before closing, then runs the
        // Emergency check and finally notifies the listener.
        if (view.getTag()=="done")
        {
            // Complete the work
            workingAction.assignId(network);
    
            // Back
            UiUtils.closePage(Casa.instance, parentPopover, this);

            // Reset the connection when the action was changed away from emergency
            if(originalAction.getType() == ControlActionType.ControlActionTypeEmergency && workingAction.getType() != originalAction.getType())
            {
                // Runs only when the original type was Emergency and the new type differs. The
                // gateway is reset only if the controller has one.
                BluetoothGateway conn = network.controller.controller.gateway;
                if(conn != null)
                    conn.onReset();
            }

            // Reports success only on this Done path.
            if (completionListener!=null)
                completionListener.onResult(true);
            return;
        }
        
        // Opens the type list for this page's category. The page is passed as controlPanel so the
        // list has a reference back to it.
        if (view.getId()==R.id.unit_control_type)
        {
            // Control type selection
            
            // Create new settings page for selecting a control action type
            final Popover popover = Popover.newPopover(UnitControlSettingsPage2.class.getName(), parentPopover,
                null, null);
            // The page is opened before its fields are set.
            UI.openPage(popover, "ControlActionTypePage",true,true);
            final UnitControlSettingsPage2 page = (UnitControlSettingsPage2) popover;

            // Pass variables in to the page
            page.unitId = unitIndex;
            page.title = title;
            // The type page receives categoryIndex in its unitIndex field, unitIndex in unitId and
            // actionIndex in titleArg.
            page.unitIndex = categoryIndex;
            page.titleArg = actionIndex;
            // Rows contain null entries between types and are handed over as they stand.
            page.controlTypes = controlTypesByCategory[categoryIndex];
            page.control=workingAction;
            page.controlPanel=this;
        }
        else
        if (view.getTag() instanceof ActionParameter)
        {

            // Parameter rows carry their ActionParameter as tag, set in onPopupLayout.
            final ActionParameter param = (ActionParameter) view.getTag();
            final int paramType = param.sortOrder;

            // Process action based on the parameter type
            final Object value = workingAction.getProperty(param);
            switch (paramType - 1)
            {                
                // sortOrder 8 opens an interval picker in mode 1 with bounds 0 and 3659, starting
                // at the current Integer value. The result comes back through ValueChangeHandler.
                case 7:   
                    final IntervalPickerPage timePicker = (IntervalPickerPage) Popover.newPopover(IntervalPickerPage.class.getName(),parentPopover,null,null);
                    UI.openPage(timePicker, "IntervalPickerPage",true,true);
                    timePicker.configure( 
                        1, 
                        UiUtils.getString(Casa.instance, param.titleResId), 0, 3659, (Integer)value, false, null,
                        new ValueChangeHandler(param));
                    break;
                // sortOrder 9 uses mode 3 with bounds 0 and 86459; 0 is the value that
                // onPopupLayout shows as disabled.
                case 8:
                    final IntervalPickerPage timePicker2 = (IntervalPickerPage) Popover.newPopover(IntervalPickerPage.class.getName(),parentPopover,null,null);
                    UI.openPage(timePicker2, "IntervalPickerPage",true,true);
                    timePicker2.configure( 
                        3, 
                        UiUtils.getString(Casa.instance, param.titleResId), 0, 86459, (Integer)value, false, null,
                        new DelayChangeHandler(param));
                    break;
                // sortOrder 10 flips the Boolean in place. The stored value now matches the
                // toggle's new state, so the toggle's own listener sees no difference and skips
                // its write.
                case 9:
                    // Toggle boolean properties with single click
                    workingAction.setProperty(param, !(Boolean)workingAction.getProperty(param));
                    
                    ToggleButton toggle = (ToggleButton) view.findViewById(R.id.action_parameter_toggle);                    
                    toggle.setChecked((Boolean)workingAction.getProperty(param));
                    updateChangedFlag();
                    break;
                // sortOrder 2 picks one unit from the controller's grid in single-selection mode.
                case 1:
                {                        
                    FullScreenPage controllerPage = (FullScreenPage) Popover.newPopover(FullScreenPage.class.getName(), parentPopover, null, null);
                    controllerPage.setViewMode(ViewMode.UnitViewModeSelectSingle);
                    controllerPage.setContent(network.controller,null,network.controller.grid);

                    GridStyle kind = null; 

                    // The grid style depends on the action type's ordinal: 0 gets the default
                    // style, 6 the controllable filter, and every other type none.
                    switch (workingAction.getType().ordinal())
                    {
                        case 0:
                            kind = UnitGridStyleDefault.INSTANCE;
                            break;
                        case 6:
                            kind = ControllableFilter.INSTANCE;
                            break;
                    }
                    
                    controllerPage.gridStyle = kind;
                    
                    controllerPage.selectionListener = new DeviceListener() 
                    {               
                        @Override
                        public void onDeviceAdded(Unit filter) {
                        }
                        // The grid reports the chosen unit through onDeviceRemoved; a null unit
                        // leaves the property unchanged, and onDeviceAdded is ignored.
                        @Override public void onDeviceRemoved(Unit filter) {
                            if (filter!=null)
                            {
                                // Return selection
                                workingAction.setProperty(param, filter);
                                updateChangedFlag();
                            }                
                        }
                    };
                    // Preselects the current unit; the value is cast to Unit and may be null.
                    controllerPage.setSelectedUnit((Unit)value);                    
                    
                    // Open unit grid
                    UI.openPage(controllerPage,  "UnitGridPageForPushButton", true, true);   
                    break;
                }
                // sortOrder 1 and 3 to 7 open the scene picker with the current value preselected.
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                {                    
                    // Current selection
                    final ArrayList existingSelection=new ArrayList();
                    
                    // Single-value kinds contribute one item and list kinds contribute their whole
                    // collection; a null value leaves the selection empty.
                    if (value!=null)
                    {
                        switch (paramType - 1)
                        {
                            case 0:
                            case 2:
                            case 3:
                                existingSelection.add((BitmapSource)value);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                existingSelection.addAll((Collection)value);
                                break;
                        }   
                    }
                    
                    // The mode is 1 (single) unless the kind is sortOrder 5, 6 or 7, which map to
                    // modes 3, 4 and 2. SceneSelectionListener unwraps a one-item pick only in
                    // mode 1.
                    int selectionMode = 1;
                    switch (paramType - 1)
                    {
                        case 4:
                            selectionMode = 3;
                            break;
                        case 5:
                            selectionMode = 4;
                            break;
                        case 6:
                            selectionMode = 2;
                            break;
                    }
                    
                    // Collect the selectable items
                    final ArrayList<BitmapSource> sceneList = new ArrayList<>();
                    // sortOrder 4 lists the network's groups, and sortOrder 3 lists scenes built
                    // from the current ScenePreset value. All other kinds list the controller's
                    // ungrouped scenes.
                    if (paramType==4)  
                    {                      
                        UiUtils.addGroups(sceneList, network);
                    }
                    else
                        if (paramType==3)  
                        {
                            ScenePreset.addScenes(network.controller, (ScenePreset)value, sceneList);
                        }
                        else                        
                            sceneList.addAll(network.controller.getUngroupedScenes(true));  
                    
                    // Open scene selection
                    ScenePickerPage scenePicker = (ScenePickerPage) Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
                    UI.openPage(scenePicker,"SceneSelectPage", true, true);
                    // The current changed flag is passed along, and the listener receives the mode
                    // so it can unwrap single picks.
                    scenePicker.setScenes(sceneList, existingSelection, selectionMode, changed, false, new SceneSelectionListener(param,selectionMode));
                    break;
                }
            }
        }
    }
}
