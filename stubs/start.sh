#!/usr/bin/env bash
# Starts the three stand-in servers (RvApi, DmrMaster, AmbeServer) in the background on
# 127.0.0.1 with their default ports, waits until each port answers, prints ports and pids.
# They keep running; the caller kills them (the pids are printed). Their logs go to this stdout.
set -u
cd "$(dirname "$0")/.." || exit 1

java stubs/RvApi.java & RV=$!
java stubs/DmrMaster.java & DM=$!
java stubs/AmbeServer.java & AM=$!

# UDP probe: send bytes on a connected bash /dev/udp socket, succeed if any reply arrives.
udp() {
    local ok=1
    exec 3<>/dev/udp/127.0.0.1/"$1" || return 1
    printf "$2" >&3
    IFS= read -r -t 0.5 -n 1 -u 3 _ && ok=0
    [ -n "${3:-}" ] && printf "$3" >&3
    exec 3>&-
    return $ok
}
up() {
    case $1 in
        http) (exec 3<>/dev/tcp/127.0.0.1/8780) 2>/dev/null ;;
        hbp)  udp 62031 'RPTPING\x00\x00\x00\x00' ;;                                   # -> MSTNAK
        odtp) udp 54006 'REWIND01\x00\x00\x00\x00\x00\x00\x00\x00\x00\x00' \
                        'REWIND01\x01\x00\x00\x00\x00\x00\x00\x00\x00\x00' ;;      # KEEP_ALIVE -> CHALLENGE, then CLOSE
        ambe) udp 2460 'a\x00\x03\x00\x33/\x1f' ;;                                     # READY
    esac
}

for s in http hbp odtp ambe; do
    for i in $(seq 1 120); do
        up $s 2>/dev/null && break
        if [ "$i" = 120 ]; then
            echo "start.sh: $s did not answer; stopping" >&2
            kill $RV $DM $AM 2>/dev/null
            exit 1
        fi
        sleep 0.25
    done
done

echo "stubs up: RvApi http 127.0.0.1:8780 (pid $RV), DmrMaster hbp udp 62031 + odtp udp 54006 (pid $DM), AmbeServer udp 2460 (pid $AM)"
