# sourced by aar.sh with $1 = folder of copied AAR res folders (see filter-res.py)
_ATTRS="$AAR_DIR/framework-attrs.txt"
[ -s "$_ATTRS" ] || "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -oE 'spec resource 0x0101[0-9a-f]+ android:attr/[A-Za-z_]+' | sed 's|.*attr/||' | sort -u > "$_ATTRS"
_RES="$AAR_DIR/framework-res.txt"
[ -s "$_RES" ] || "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -oE 'spec resource 0x01[0-9a-f]+ android:[a-z]+/[A-Za-z0-9_.]+' | sed 's|.*android:||' | sort -u > "$_RES"
python3 "$(dirname "${BASH_SOURCE[0]}")/filter-res.py" "$1" "$_ATTRS" "$_RES"
