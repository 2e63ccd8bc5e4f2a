package com.weltaro.ott.data;

/**
 * Vote data object
 * 
 */
public class CVote extends CDataObject {

}
