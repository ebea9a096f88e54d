package uk.co.telbeto.www.telbeto;

import android.os.Bundle;

/**
 * Shows a note's text for editing; save sends it as the note's new text.
 */
public class Edit_Note extends Edit_Item {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		field = "txtText";
		setUp(R.layout.note_edit, R.id.edNote, getIntent().getStringExtra("note"));
	}
}
