/*
 * Maps a native structure for JNIWrapper: a platform id, two wide-string fields, then major and
 * minor version numbers, each number an unsigned 32-bit value.
 */
package com.quavovel.http.auth;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;

class WKSTA_INFO_100 extends Structure
{
    public UInt32 _platform_id = new UInt32();
    public WideString _computername = new WideString();
    public WideString _langroup = new WideString();
    public UInt32 _ver_major = new UInt32();
    public UInt32 _ver_minor = new UInt32();

    public WKSTA_INFO_100()
    {
        // The order of this array sets the native field layout. The two strings are wrapped in
        // Pointer, so the structure holds their addresses.
        init(new Parameter[] {
            _platform_id,
            new Pointer(_computername),
            new Pointer(_langroup),
            _ver_major,
            _ver_minor
        });
    }
}
