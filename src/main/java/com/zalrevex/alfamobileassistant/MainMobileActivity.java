package com.zalrevex.alfamobileassistant;

/**
 *          Main Mobile App class
 */
public class MainMobileActivity extends MainActivity {

}
