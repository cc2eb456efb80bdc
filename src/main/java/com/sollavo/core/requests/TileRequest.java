/*
 * Fetches one home tile by id and records its position on screen. The index given at construction
 * is stamped onto the parsed TileModel. hashCode and equals use only that index, so two requests
 * for the same slot compare equal whatever their tile id or source value.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TileModel;

import org.json.JSONException;
import org.json.JSONObject;

public class TileRequest extends ModelRequest {

    private static final String HOME_TILE_REQUEST_TYPE = "homeTile";
    private static final String ID_KEY = "id";

    private String _tileId;
    private int _tileIndex;
    private String _parentSourceValue;

    public TileRequest(String tileId, int tileIndex, String parentSourceValue) {
        _tileId = tileId;
        _tileIndex = tileIndex;
        _parentSourceValue = parentSourceValue;
    }

    @Override
    protected String getRequestType() {
        return HOME_TILE_REQUEST_TYPE;
    }

    @Override
    public ModelRequest copyFresh() {
        return new TileRequest(_tileId, _tileIndex, _parentSourceValue);
    }

    @Override
    public Model createModel(JSONObject json) throws JSONException {
        TileModel model = new TileModel(json);
        // Whatever the TileModel constructor set, visualIndex is overwritten with the index given
        // at construction.
        model.visualIndex = _tileIndex;
        return model;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put(ID_KEY, _tileId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    public int getTileIndex() {
        return _tileIndex;
    }

    private void setTileId(String tileId) {
        // The inherited _params is reset only when the id actually changes; passing the same id
        // leaves it as it was.
        if (!tileId.equals(_tileId)) {
            _tileId = tileId;
            _params = null;
        }
    }

    @Override
    public int hashCode() {
        // Combines the fixed type string's hash with the index by XOR. Because the type string
        // never changes, equal indexes give equal hashes, which matches equals comparing the index
        // alone.
        return getRequestType().hashCode() ^ _tileIndex;
    }

    @Override
    public boolean equals(Object o) {
        return o.getClass().equals(TileRequest.class) && getTileIndex() == ((TileRequest) o).getTileIndex();
    }

    public String getParentSourceValue() {
        return _parentSourceValue;
    }
}
