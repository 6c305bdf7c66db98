/*
 * Read-only pair of a provider name and that provider's id, filled reflectively; SocialUser holds
 * an array of these.
 */
package com.obdaren.fcaclient.data.vadb.social;

import java.io.Serializable;

public class GigyaSocialProvider implements Serializable
{
    String provider;
    String id;

    public String getProvider()
    {
        return provider;
    }

    public String getId()
    {
        return id;
    }
}
