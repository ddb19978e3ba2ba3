package com.facebook.react;

public final class R {

    public static final class id {
        public static final int accessibility_actions = 2131165440;
        public static final int accessibility_collection = 2131165441;
        public static final int accessibility_collection_item = 2131165442;
        public static final int accessibility_hint = 2131165443;
        public static final int accessibility_label = 2131165444;
        public static final int accessibility_links = 2131165445;
        public static final int accessibility_role = 2131165446;
        public static final int accessibility_state = 2131165447;
        public static final int accessibility_value = 2131165448;
        public static final int labelled_by = 2131165449;
        public static final int pointer_events = 2131165450;
        public static final int react_test_id = 2131165451;
        public static final int view_tag_instance_handle = 2131165452;
        public static final int view_tag_native_id = 2131165453;

        private id() {
        }
    }

    public static final class string {
        public static final int alert_description = 2131558656;
        public static final int combobox_description = 2131558657;
        public static final int image_description = 2131558658;
        public static final int imagebutton_description = 2131558659;
        public static final int link_description = 2131558660;
        public static final int menu_description = 2131558661;
        public static final int menubar_description = 2131558662;
        public static final int menuitem_description = 2131558663;
        public static final int progressbar_description = 2131558664;
        public static final int radiogroup_description = 2131558665;
        public static final int rn_tab_description = 2131558666;
        public static final int scrollbar_description = 2131558667;
        public static final int spinbutton_description = 2131558668;
        public static final int state_busy_description = 2131558669;
        public static final int state_collapsed_description = 2131558670;
        public static final int state_expanded_description = 2131558671;
        public static final int state_mixed_description = 2131558672;
        public static final int state_off_description = 2131558673;
        public static final int state_on_description = 2131558674;
        public static final int state_unselected_description = 2131558675;
        public static final int summary_description = 2131558676;
        public static final int tablist_description = 2131558677;
        public static final int timer_description = 2131558678;
        public static final int toolbar_description = 2131558679;

        private string() {
        }
    }

    private R() {
    }
}
