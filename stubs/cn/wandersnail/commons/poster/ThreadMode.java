// Stand-in for the EasyBLE library (commons): thread modes for RunOn.
package cn.wandersnail.commons.poster;

public enum ThreadMode {
    MAIN
}
