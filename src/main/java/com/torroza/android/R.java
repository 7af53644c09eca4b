package com.torroza.android;

public final class R 
{
    public static final class id
    {
        public static final int ad_container_layout_id = 0x7f020001;
        public static final int close_button_layout_id = 0x7f020002;
        public static final int modal_container_layout_id = 0x7f020000;
    }
    
    public static final class attr
    {
    }
 }
