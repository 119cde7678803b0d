/*
 * Renders the inherited originalChild field as it is, while a direct doFuction call echoes its
 * buffer's text unchanged.
 */
package com.selririx.jmustache;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.FunctionValue;

public class LiteralFunction extends FunctionValue
{
    @Override
    public String getValue( Context ctx )
    {
        return this.originalChild;
    }
    
    @Override
    protected String doFuction( StringBuffer value )
    {
        return value.toString();
    }
}
