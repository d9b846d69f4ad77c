package com.draleza.cfa.component;

import java.util.Arrays;

class ReceiveBuffer
{
	byte[] buf;
	int bufpos;
	
	ReceiveBuffer(byte[] buf)
	{
		this.setBuffer(buf);
	}
	
	void setBuffer(byte[] buf)
	{
		this.buf = buf;
		this.bufpos = 0;
	}
	
	/**
	 * Consecutive terminators yield empty arrays, not null.
	 */
	byte[] nextBuf()
	{
		for(int i=this.bufpos; i< this.buf.length; ++i)
		{
			if(this.buf[i] == '\0')
			{
				// end found, return previous contents and skip the terminator
				byte[] rc = Arrays.copyOfRange(this.buf, this.bufpos, i);
				this.bufpos = i + 1;
				return(rc);
			}
		}
		// No terminator left: bufpos stays put and trailing bytes are never returned.
		return(null);
	}
}
