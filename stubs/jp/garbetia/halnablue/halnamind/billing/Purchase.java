// Stand-in for the Play billing helper's purchase record; no purchase is ever made here.
package jp.garbetia.halnablue.halnamind.billing;

public class Purchase {
	private Purchase() {
	}
}
