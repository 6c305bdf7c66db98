/*
 * Holds a salt and nonce pair as strings, exposed only through getters.
 */
package com.obdaren.tweddleclient.data;

public class TweddleSaltNonce {

    String salt;
    String nonce;

    public String getSalt() {
        return salt;
    }

    public String getNonce() {
        return nonce;
    }

}
