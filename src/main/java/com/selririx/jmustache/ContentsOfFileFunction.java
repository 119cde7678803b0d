/*
 * Turns its argument text into a file's contents. The text is passed as a file name to the utility
 * opener, along with the app context held by the database manager. The stream is then read line by
 * line, and each line is appended followed by the platform line separator. Any failure is rethrown
 * unchecked.
 */
package com.selririx.jmustache;

import android.content.Context;

import com.caldavik.jmustache.FunctionValue;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.utility.Utility;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ContentsOfFileFunction extends FunctionValue {

	@Override
	protected String doFuction( StringBuffer value )
	{
		DataInputStream in = null;
		InputStream inputStream = null;
		StringBuffer contents = new StringBuffer();
		try
		{
			Context context = DBManager.getInstance().getContext(); 
			inputStream = Utility.openInputStreamForFile( value.toString(), context );
			in = new DataInputStream( inputStream );
			BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
			String strLine;
			// Read File Line By Line
			while ( ( strLine = br.readLine() ) != null )
			{
				// Each line gains a separator, so lines a and b give "a" + sep + "b" + sep, and an
				// empty file gives an empty string.
				contents.append( strLine ).append( System.getProperty( "line.separator" ) );
			}
			return contents.toString();
		}
		catch ( Exception e )
		{// Catch exception if any
			throw new RuntimeException( e );
		}
		finally
		{
			if ( inputStream != null )
			{
				try
				{
					inputStream.close();
				}
				catch ( IOException e )
				{
				}
			}
			if ( in != null )
			{
				try
				{
					in.close();
				}
				catch ( IOException e )
				{
				}
			}
		}
	}

}
