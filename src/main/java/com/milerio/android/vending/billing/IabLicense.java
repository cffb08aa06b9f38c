/*
 * A license whose validity comes from the billing IabState. The environment registers itself on
 * startup, and the license then caches that environment's state. validate re-reads the state and
 * calls its validate, passing this license. It then reports the error currently held to the
 * listener. The three-argument set fills in data, expiration and error together.
 */
package com.milerio.android.vending.billing;

import com.milerio.commons.logger.ILogger;
import com.milerio.license.ILicense;

public class IabLicense
    implements ILicense<String>
{
    protected static ILogger logger = IabEnvironment.logger;

    private String m_sLicenseData;
    private long   m_lExpirationDate;
    
    private IabEnvironment m_iabEnv;
    private IabState       m_state;
    private String         m_sError;
    
    public IabLicense()
    {
        m_sLicenseData = null;
        // Reset to -1 by set(String), and set to 0 by setState_Validating.
        m_lExpirationDate = -1;
        
        m_iabEnv = null;
        m_state = null;
        m_sError = null;
    }
    
    /**
     * A newer environment replaces the one registered earlier.
     */
    public void registerIabEnvironment(IabEnvironment env)
    {
        if (m_iabEnv != null)
        {
            unregisterIabEnvironment();
        }

        m_iabEnv = env;
        updateIabState(m_iabEnv);
    }

    public void unregisterIabEnvironment()
    {
        m_iabEnv = null;
    }
    
    public void refreshState()
    {
        updateIabState(m_iabEnv);
    }
    
    protected void updateIabState(IabEnvironment env)
    {
        // A null environment leaves the cached state in place, so validate after unregistering
        // uses the last state seen.
        if (env != null)
        {
            m_state = (IabState) env.getState();
        }
    }
    
    @Override
    public boolean validate(ValidationListener listener)
    {
        updateIabState(m_iabEnv);
        // Needs a state cached by an earlier registration. The method returns true whatever the
        // outcome, and the listener gets the error.
        m_state.validate(this);
        listener.onValidation(this, m_sError, null);
        return true;
    }

    @Override
    public void set(String data) throws Exception 
    {
        m_sLicenseData = data;
        m_lExpirationDate = -1;
    }
    
    @Override
    public String get()
    {
        return m_sLicenseData;
    }
    
    @Override
    public int getType()
    {
        return 66;
    }

    @Override
    public long getExpirationDate()
    {
        return m_lExpirationDate;
    }
    
    public void setState_Validating()
    {
        m_lExpirationDate = 0;
    }
    
    @Override
    public void dispose()
    {
        unregisterIabEnvironment();

        m_state = null;        
    }

    public String getError()
    {
        return m_sError;
    }

    public void set(String data, long lExpirationDate, String sError)
    {
        m_sLicenseData = data;
        m_lExpirationDate = lExpirationDate;
        m_sError = sError;
    }

    public boolean isDisposed()
    {
        // Unregistering alone keeps the cached state; only dispose clears both.
        return ((m_iabEnv == null) && (m_state == null));
    }
}
