package com.weltaro.ott.data;

/**
 * Registration info: email and password
 * 
 */
public class CRegisterInfo extends CDataObject {

    /**
     * These fields have no constructor or accessor and are never set here.
     */
    private String password;
    private String email;

}
