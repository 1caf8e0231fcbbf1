// Stand-in for the EasyBLE library (commons): permission requester (only its type is used).
package cn.wandersnail.commons.helper;

/**
 * Empty in this stub; the library class requests runtime permissions.
 */
public class PermissionsRequester2 {
}
