/*
 * Holds the process-wide user authentication state and guards its transitions: from NO_USER_ACC
 * only AUTHENTICATED is accepted, and NO_LONGER_VALID cannot fall back to NOT_AUTHENTICATED. Each
 * accepted change is logged, clears the stored request token on entering NO_LONGER_VALID, and is
 * announced through NotificationManager with the new state's ordinal and name.
 */
package com.garrobex.ids;

public class UserAuthState 
{
	private static AuthState state = AuthState.NO_USER_ACC;
	
	public enum AuthState
	{	
		NO_USER_ACC,
		AUTHENTICATED,
		NOT_AUTHENTICATED,
		NO_LONGER_VALID;
	};

	static void init( AuthState initValue )
	{
		Ln.t("UserAuthState - Init with value : " + initValue);
		state = initValue; 
	}
	
	static void setState( AuthState newValue )
	{
		boolean changed = false;
		if( state != newValue )
		{			
			changed = true;	
						
			if( state == AuthState.NO_USER_ACC )
			{
				if( newValue != AuthState.AUTHENTICATED )
					changed = false;
			}
			else if( state == AuthState.NO_LONGER_VALID )
			{
				if( newValue == AuthState.NOT_AUTHENTICATED )
					changed = false;
			}
		}
		
		if( changed )
		{
			Ln.t("UserAuthState - setState From : " + state.name() + " --> " + newValue.name() );

			// The token is cleared before state changes, while holding the storage object's
			// monitor.
			if( newValue == AuthState.NO_LONGER_VALID ) {
                Ln.w( "Clearing req token - NO_LONGER_VALID" );
                synchronized( IDS.getStorage() ) {
                    IDS.getStorage().setRequestToken( null, null, null );
                }
            }
			state = newValue;
			NotificationManager.notify( 0, newValue.ordinal() , newValue.name() );
		}
	}
	
	static AuthState getState()
	{
		Ln.d("getCurrentAuthState - Current state : " + state.name()); 
		return state; 
	}

}
