/*
 * Empty subclass of LiveCodeService that inherits all its behaviour; mblandroid's getServiceClass
 * returns it.
 */
package com.bellavan.assetsphone;

import com.runrev.android.LiveCodeService;

public class mblandroidservice extends LiveCodeService {
}
