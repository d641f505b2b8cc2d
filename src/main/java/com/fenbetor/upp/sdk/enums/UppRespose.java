/*
 * Transport result codes that HttpRequest puts under errorcode. The read and write timeouts share
 * the value 80, so a caller comparing codes cannot tell them apart.
 */
package com.fenbetor.upp.sdk.enums;

public class UppRespose {
    public final static String RETCODE_NETWORK_READ_FAIL = "80";/**< 网络读取超时 */
    public final static String RETCODE_NETWORK_WRITE_FAIL = "80";/**< 网络写入超时 */
    public final static String RETCODE_NETWORK_ERROR = "81";/**< 网络错误 */
    public final static String RETCODE_NETWORK_EMPTY_REQUEST = "82";/**< 请求为空 */
    public final static String RETCODE_NETWORK_CONNECTION_FAIL = "83";/**< 网络连接失败 */
    public final static String RETCODE_NETWORK_HTTP_REQUEST_FAIL = "84";/**< HTTP请求失败 */
}
