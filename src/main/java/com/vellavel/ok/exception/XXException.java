/*
 * Checked exception carrying only a message, declared by the Smack login and roster operations.
 */
package com.vellavel.ok.exception;

/** 
 * @ClassName: XXException  
 * @Description: 登录、联系人操作失败时抛出的异常类 
 */
public class XXException extends Exception {

	private static final long serialVersionUID = 1L;

	public XXException(String msg) {
		super(msg);
	}

}
