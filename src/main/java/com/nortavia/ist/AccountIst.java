/*
 * Holds one Ist handler bound to command 190, whose body is empty.
 */
package com.nortavia.ist;

import com.nortavia.annotation.Ist;
import com.nortavia.annotation.IstService;

/*******************************
 * 账户的相关业务
 *******************************/
@IstService
public class AccountIst {

	@Ist(cmd = 190)
	public void proc000190() {
	}
}
