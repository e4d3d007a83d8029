package com.zalrevex.alfamobileassistant;

/**
 *          Main TV class
 */
public class MainTVActivity extends MainActivity {

}
