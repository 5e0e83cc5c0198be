package com.jalvebex.paiku;

import android.support.v4.app.FragmentActivity;

/**
 * Common superclass of the secondary screens.
 */
public class BaseActivity extends FragmentActivity
{
}
