// Stand-in for the WeChat SDK's WXWebpageObject, which no registry serves: the page a share points at.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

	public String webpageUrl;
}
