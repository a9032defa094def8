/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.vellavel.ok.exception;

/** 
 * @ClassName: XXAdressMalformedException  
 * @Description: 服务器地址错误引发的异常类 
 */
public class XXAdressMalformedException extends Exception {

	private static final long serialVersionUID = 1L;

	public XXAdressMalformedException(String msg) {
		super(msg);
	}

}
