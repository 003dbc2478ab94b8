// Stand-in for AndroidPicker (cn.qqtheme.framework), which no registry serves: the members this app calls.
package cn.qqtheme.framework.entity;

public class County extends Area {
}
