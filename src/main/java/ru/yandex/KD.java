/*
 * Declares integer ids shared with the native library for events, input groups and codes, location
 * and network states, timer modes and graphics queries. The interface has no methods; callers
 * compare ints they send or receive against these constants. Values are unique only within a
 * group: 0x01, for example, is at once a location status, an IPC code, a coarse precision and a
 * surface-width query. The call or event that carries a value decides which meaning applies.
 */
package ru.yandex;

/**
 * Set of KhronosPlatfotm ids
 * with vendor extensions
 */
public interface KD {
	/* Events */
    int KD_EVENT_TIMER                   	 = 0x002A;
    int KD_EVENT_QUIT                    	 = 0x002B;
    int KD_EVENT_WINDOW_CLOSE            	 = 0x002C;
    int KD_EVENT_PAUSE                    	 = 0x002D;
    int KD_EVENT_RESUME                  	 = 0x002E;
    int KD_EVENT_ORIENTATION             	 = 0x0030;
    int KD_EVENT_INPUT                   	 = 0x0038;
    int KD_EVENT_INPUT_POINTER           	 = 0x0039;
    /**
     * At 0x40000000 this is far above every other event id declared here, all of which stay below
     * 0x0080.
     */
    int KD_EVENT_USER                    	 = 0x40000000;
    
    int KD_EVENT_LOCATION_UPDATED_YAN        = 0x0065;
    int KD_EVENT_LOCATION_STATUS_YAN         = 0x0066;
    
    int KD_LOCATION_STATUS_AVAILABLE_YAN        = 0x01;
    int KD_LOCATION_STATUS_TEMPORARY_UNAVAILABLE_YAN = 0x02;
    int KD_LOCATION_STATUS_UNAVAILABLE_YAN      = 0x03;

    /* Inputgroups */
    int KD_IOGROUP_POINTER                 	= 0x4000;

    /* State */
    int KD_STATE_POINTER_AVAILABILITY  		= 0x4000;

    /* Input */
    int KD_INPUT_POINTER_X                  = 0x4001;
    /**
     * Pointer inputs follow the pointer group value, running from 0x4001 to 0x4003, and the group
     * id 0x4000 doubles as the availability state id.
     */
    int KD_INPUT_POINTER_Y                  = 0x4002;
    int KD_INPUT_POINTER_SELECT             = 0x4003;
    
    /* Android specific */
    int KD_IOGROUP_HWKEYS_YAN                = 0xA000;
    /**
     * As with the pointer group, the hardware-key state id equals its group id 0xA000, and the
     * keys follow at 0xA001 to 0xA003.
     */
    int KD_STATE_HWKEYS_AVAILABILITY_YAN     = 0xA000;
    int KD_INPUT_HWKEYS_BACK_YAN             = 0xA001;
    int KD_INPUT_HWKEYS_FIND_YAN             = 0xA002;
    int KD_INPUT_HWKEYS_MENU_YAN             = 0xA003;

	int KD_NETWORK_NOT_REACHABLE_YAN = 0x00;    
	int KD_NETWORK_REACHABLE_VIA_WIFI_YAN = 0x01;    
	int KD_NETWORK_REACHABLE_VIA_WWAN_YAN = 0x02;    
	
	int KD_YAN_IPC                  = 0x0067;
    int KD_YAN_IPC_ROUTE_TO         = 0x01;
    int KD_YAN_IPC_STREET_VIEW      = 0x02;
    
    int KD_EVENT_MEMORY_WARNING_YAN     = 0x0068;
    
    int KD_EVENT_CONTEXT_LOST_YAN     = 0x006A;

    int	KD_LOCATION_PRECISION_UNAVAILABLE_YAN = 0x00;
    int	KD_LOCATION_PRECISION_COARSE_YAN      = 0x01;
    int	KD_LOCATION_PRECISION_FINE_YAN        = 0x02;
        
    int KD_TIMER_ONESHOT                    = 0x003D;
    int KD_TIMER_PERIODIC_AVERAGE           = 0x003E;
    int KD_TIMER_PERIODIC_MINIMUM           = 0x003F;
    
    int KD_GFX_SURFACE_WIDTH_YAN  = 0x01;
    int KD_GFX_SURFACE_HEIGHT_YAN = 0x02;
    int KD_GFX_SHARING_SUPPORTED = 0x03;
    
    int KD_GFX_DISPLAY_WIDTH_YAN = 0x04;
    int KD_GFX_DISPLAY_HEIGHT_YAN = 0x05;
    
    int KD_GFX_BAR_SIZE = 0x06;

    int KD_EVENT_VIEW_PAUSE_YAN     = 0x0075;
    int KD_EVENT_VIEW_RESUME_YAN    = 0x0076;
}
