/*
 * An EditText whose suggestions stay off until setDoSpellCheck(true) is called; after that, the
 * usual suggestion setting applies. Resetting the input type makes the widget check the flag
 * again.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Spell Check をオンオフさせる EditText の実装
 *
 */
public class SpellCheckEditText extends EditText {

	// スペルチェックがオンオフされているフラグ
	private boolean spellCheckEnabled = false;
	
	public SpellCheckEditText(Context context) {
		super(context);
	}

	public SpellCheckEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpellCheckEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isSuggestionsEnabled() {
		// While the flag is false, suggestions are reported as off whatever the input type asks
		// for.
		if(spellCheckEnabled) {
			return super.isSuggestionsEnabled();
		}
		else {
			return false;
		}
	}
	

	// スペルチェック有効化フラグを設定する
	public void setDoSpellCheck(boolean enabled) {
		spellCheckEnabled = enabled;
		// 入力タイプを設定し直して、変更を反映させる
		setInputType(getInputType());
	}
}
